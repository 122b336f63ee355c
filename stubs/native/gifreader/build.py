#!/usr/bin/env python3
# Builds the stand-in for the album's GIF reading library libgifreader (see gifreader.c beside this file:
# not in the first commit, served by no registry) with gcc for this machine (never commit the .so).
# Run the tests with -agentpath:OUT_DIR/libgifreader.so: its Agent_OnLoad puts OUT_DIR on java.library.path,
# so GifLibNative's System.loadLibrary("gifreader") finds the library (GifLibNative is not instrumented by
# Robolectric, which would turn its natives into methods returning 0). One Robolectric sandbox (class loader)
# per test JVM can load it: only the GIF tests use it.
#
# Usage: build.py OUT_DIR   (writes OUT_DIR/libgifreader.so)
import os
import subprocess
import sys



def java_home():
    """The JDK holding include/jni.h: JAVA_HOME, else the one javac belongs to."""
    home = os.environ.get('JAVA_HOME')
    if home and os.path.exists(os.path.join(home, 'include', 'jni.h')):
        return home
    javac = os.path.realpath(subprocess.check_output(['which', 'javac'], text=True).strip())
    return os.path.dirname(os.path.dirname(javac))


def main():
    out_dir = sys.argv[1]
    os.makedirs(out_dir, exist_ok=True)
    include = os.path.join(java_home(), 'include')
    library = os.path.join(out_dir, 'libgifreader.so')
    subprocess.check_call(['gcc', '-shared', '-fPIC', '-O2', '-I' + include, '-I' + os.path.join(include, 'linux'),
                           '-o', library, os.path.join(os.path.dirname(os.path.abspath(__file__)), 'gifreader.c')])
    print('gifreader stand-in -> %s' % library)


if __name__ == '__main__':
    main()
