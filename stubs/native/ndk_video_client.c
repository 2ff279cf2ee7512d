/* Stand-in for the video library's second native library (libndkVideoClient): it only has to load. */
