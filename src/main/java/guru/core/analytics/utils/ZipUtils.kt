/*
 * Writes every regular file under a directory, at any depth, into one zip archive, returning
 * whether it succeeded.
 */
package guru.core.analytics.utils

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import timber.log.Timber

object ZipUtils {
    /**
     * Zips the files under srcDir, with paths relative to it, into destFile; false on failure.
     */
    fun zip(srcDir: String, destFile: String): Boolean {
        val src = File(srcDir)
        // A missing path or a plain file gives false before destFile is opened.
        if (!src.isDirectory) return false
        return try {
            // Entries are named by relative path, e.g. src/logs/main.log becomes logs/main.log;
            // directories get no entries.
            ZipOutputStream(File(destFile).outputStream().buffered()).use { out ->
                src.walkTopDown().filter { it.isFile }.forEach { file ->
                    out.putNextEntry(ZipEntry(file.relativeTo(src).path))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            Timber.e(e, "zip $srcDir failed")
            false
        }
    }
}
