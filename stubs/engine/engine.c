/*
 * Stand-in for the game engine's native libraries: each library of an engine archive is built
 * from this file (see build.sh). libglue5.so also defines the JNI function behind
 * Glue5Surface.onKeyboardInset and keeps the last keyboard inset it was handed.
 */
#define EXPORT __attribute__((visibility("default")))

EXPORT const char *glue5_library_name(void) { return LIBRARY; }

#ifdef ENGINE_MAIN
static int keyboard_inset;

EXPORT void Java_local_glue5_Glue5Surface_onKeyboardInset(void *env, void *type, int bottom) {
    keyboard_inset = bottom;
}

EXPORT int glue5_keyboard_inset(void) { return keyboard_inset; }
#endif
