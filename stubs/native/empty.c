/* Empty on purpose: the build compiles this file into the native stand-ins (see README). */
