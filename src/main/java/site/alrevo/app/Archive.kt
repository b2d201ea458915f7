/*
 * Exposes two native JNI functions; each takes paths and returns a nullable string.
 */
package site.alrevo.app

/** Native archive helpers. */
object Archive {
    @JvmStatic external fun modFileProblem(path: String): String?
    @JvmStatic external fun extract(archive: String, folder: String): String?
}
