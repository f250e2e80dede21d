package jnitest.symetix.com.jniziplib;

/**
 * Renaming this package, class or its native methods breaks JNI symbol lookup in the native
 * library.
 */
public class ZipJNILib {

    /**
     * 加载库libzipjnilib.so
     */
    static {
        // Runs before any native call; if the library is missing, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("zipjnilib");
    }

    /**
     * zip压缩函数
     *
     * @param sourcefilename 目录或文件绝对路径
     * @param targetzipfilename zip文件的绝对路径
     */
    public static native void zip(String sourcefilename, String targetzipfilename);

    /**
     * zip解压函数
     * @param zipfilepath "压缩文件绝对路径"
     * @param targetfiledir "文件夹绝对路径"或者"/"
     */
    public static native int unzip(String zipfilepath, String targetfiledir);

    /**
     * 压缩包读取
     * @param targetfiledir "压缩文件绝对路径"
     * @param zipfilepath "/"
     */
    public static native String readzip(String targetfiledir, String zipfilepath);
}
