/*
 * Stand-in for the native Lanrodex C SDK (liblanrodex-sdk.so), which is the maker's and can't be
 * had here. It only lets System.loadLibrary("lanrodex-sdk") succeed; the Java binding in
 * stubs/java/com/lanrodex/sdk/jni plays the native side.
 */

/* JNI_OnLoad(JavaVM *, void *): reports JNI 1.6 (0x00010006), the version the binding needs. */
int JNI_OnLoad(void *vm, void *reserved)
{
   (void)vm;
   (void)reserved;

   return(0x00010006);
}
