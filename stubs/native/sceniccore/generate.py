#!/usr/bin/env python3
# Stand-in for the 3D engine's native core library, libsceniccore (not in the first commit, served by no
# registry), which com.sonyericsson.scenic.system.ScenicGLSurfaceView loads with
# System.loadLibrary("sceniccore"). This is a plain stand-in that lets the project's Java code run on the
# host JVM (Robolectric): it is no engine and no renderer. It writes one C file with one exported JNI
# function per `native` method of the compiled com.sonyericsson.scenic.* classes, each doing nothing and
# returning the zero of its type (0, 0.0, JNI_FALSE; NULL for strings and arrays), and compiles it with gcc
# for this machine (x86-64 or Arm64; never commit the .so). An object getter answers as an empty engine
# would rather than with NULL, which every caller dereferences: a method returning its own class returns
# the object itself (fluent setters such as Transform.setIdentity), any other returns a new object of the
# declared class made with its no-argument constructor (NULL if it has none, or while such an object is
# being made, so constructors that call getters cannot recurse). com.sonyericsson.scenic.physics.* is left
# out: its natives belong to the physics library (System.loadLibrary("bullet") in SoftRigidDynamicsWorld).
# The engine math that the album grid's layout, scroll and tap mapping go through (scene-graph transforms and
# bounds, AABB, Ray, Plane, Frustum, Camera projection and hit rays, the scene's dirty-frame event) and the render
# backend's texture loading (GLES20QueuedRenderBackend.createTexture/runFrame filling a TextureLoaderContext, no
# drawing) are written by hand in engine_math.c next to this file: it is pasted in after fresh(), and no no-op is
# written for a function it defines.
# The function names are the ones `javac -h` writes (short name; the long name with the argument
# signature where a class has more than one native method of that name).
#
# Usage: generate.py CLASSES_DIR OUT_DIR   (CLASSES_DIR: compiled classes, e.g. target/classes)
# Writes OUT_DIR/sceniccore_stub.c and OUT_DIR/libsceniccore.so; run with -agentpath:OUT_DIR/libsceniccore.so
# (it has an Agent_OnLoad doing nothing): the JVM then finds these natives for the classes of every Robolectric
# sandbox, while System.loadLibrary would bind the library to the first sandbox's class loader only.
import os
import re
import struct
import subprocess
import sys

PACKAGE = 'com/sonyericsson/scenic/'
LEFT_OUT = ('com/sonyericsson/scenic/physics/',)
ACC_STATIC = 0x0008
ACC_NATIVE = 0x0100

PRIMITIVES = {'Z': 'jboolean', 'B': 'jbyte', 'C': 'jchar', 'S': 'jshort', 'I': 'jint', 'J': 'jlong',
              'F': 'jfloat', 'D': 'jdouble', 'V': 'void'}
ZEROS = {'void': None, 'jboolean': 'JNI_FALSE', 'jfloat': '0.0f', 'jdouble': '0.0'}


def native_methods(path):
    """Returns (class binary name, [(access, name, descriptor)]) for the native methods of a class file."""
    with open(path, 'rb') as f:
        data = f.read()
    pos = 10
    count = struct.unpack_from('>H', data, 8)[0]
    pool = [None] * count
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack_from('>H', data, pos + 1)[0]
            pool[i] = data[pos + 3:pos + 3 + length].decode('utf-8', 'surrogatepass')
            pos += 3 + length
        elif tag in (7, 8, 16, 19, 20):
            pool[i] = struct.unpack_from('>H', data, pos + 1)[0]
            pos += 3
        elif tag == 15:
            pos += 4
        elif tag in (3, 4, 9, 10, 11, 12, 17, 18):
            pos += 5
        elif tag in (5, 6):
            pos += 9
            i += 1
        else:
            raise ValueError('%s: constant pool tag %d' % (path, tag))
        i += 1
    this_class = pool[pool[struct.unpack_from('>H', data, pos + 2)[0]]]
    pos += 6
    pos += 2 + 2 * struct.unpack_from('>H', data, pos)[0]
    methods = []
    for kind in ('field', 'method'):
        members = struct.unpack_from('>H', data, pos)[0]
        pos += 2
        for _ in range(members):
            access, name, desc, attributes = struct.unpack_from('>HHHH', data, pos)
            pos += 8
            for _ in range(attributes):
                pos += 6 + struct.unpack_from('>I', data, pos + 2)[0]
            if kind == 'method' and access & ACC_NATIVE:
                methods.append((access, pool[name], pool[desc]))
    return this_class, methods


def mangle(text):
    """JNI name mangling of a class name, method name or argument signature."""
    out = []
    for ch in text:
        if ch == '/':
            out.append('_')
        elif ch == '_':
            out.append('_1')
        elif ch == ';':
            out.append('_2')
        elif ch == '[':
            out.append('_3')
        elif ch.isascii() and ch.isalnum():
            out.append(ch)
        else:
            out.append('_0%04x' % ord(ch))
    return ''.join(out)


def split_types(signature):
    """Splits a descriptor's argument part into single type descriptors."""
    types = []
    i = 0
    while i < len(signature):
        start = i
        while signature[i] == '[':
            i += 1
        i = signature.index(';', i) + 1 if signature[i] == 'L' else i + 1
        types.append(signature[start:i])
    return types


def c_type(descriptor):
    """The JNI C type of a field descriptor."""
    if descriptor in PRIMITIVES:
        return PRIMITIVES[descriptor]
    if descriptor.startswith('[') and len(descriptor) == 2:
        return PRIMITIVES[descriptor[1]] + 'Array'
    if descriptor.startswith('['):
        return 'jobjectArray'
    return {'Ljava/lang/String;': 'jstring', 'Ljava/lang/Class;': 'jclass',
            'Ljava/lang/Throwable;': 'jthrowable'}.get(descriptor, 'jobject')


def c_functions(class_name, methods):
    """Yields one C stand-in function per native method, named as `javac -h` names it."""
    names = [name for _, name, _ in methods]
    for access, name, desc in methods:
        args = desc[1:desc.index(')')]
        symbol = 'Java_%s_%s' % (mangle(class_name), mangle(name))
        if names.count(name) > 1:
            symbol += '__' + mangle(args)
        params = ['JNIEnv *env', 'jclass clazz' if access & ACC_STATIC else 'jobject thiz']
        params += ['%s a%d' % (c_type(t), n) for n, t in enumerate(split_types(args))]
        returned = desc[desc.index(')') + 1:]
        ret = c_type(returned)
        if ret == 'jobject' and returned == 'L%s;' % class_name and not access & ACC_STATIC:
            value = 'thiz'
        elif ret == 'jobject':
            value = 'fresh(env, "%s")' % returned[1:-1]
        else:
            value = ZEROS.get(ret, '0' if ret in PRIMITIVES.values() else 'NULL')
        body = '' if value is None else ' return %s; ' % value
        yield 'JNIEXPORT %s JNICALL %s(%s) {%s}\n' % (ret, symbol, ', '.join(params), body)


def java_home():
    """The JDK holding include/jni.h: JAVA_HOME, else the one javac belongs to."""
    home = os.environ.get('JAVA_HOME')
    if home and os.path.exists(os.path.join(home, 'include', 'jni.h')):
        return home
    javac = os.path.realpath(subprocess.check_output(['which', 'javac'], text=True).strip())
    return os.path.dirname(os.path.dirname(javac))


def main():
    classes_dir, out_dir = sys.argv[1], sys.argv[2]
    os.makedirs(out_dir, exist_ok=True)
    lines = ['/* Generated by stubs/native/sceniccore/generate.py: plain stand-in for the engine core\n',
             ' * libsceniccore. Every native method does nothing and returns the zero of its type; an object\n',
             ' * getter returns the object itself (fluent setters) or a new object made by fresh(). */\n',
             '#include <jni.h>\n',
             'JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) { return 0; }\n',
             'static __thread int making;\n',
             'static jobject fresh(JNIEnv *env, const char *name) {\n',
             '    jobject object = NULL;\n',
             '    jclass type;\n',
             '    jmethodID constructor;\n',
             '    if (making) return NULL;\n',
             '    type = (*env)->FindClass(env, name);\n',
             '    constructor = type ? (*env)->GetMethodID(env, type, "<init>", "()V") : NULL;\n',
             '    if (constructor) {\n',
             '        making = 1;\n',
             '        object = (*env)->NewObject(env, type, constructor);\n',
             '        making = 0;\n',
             '    }\n',
             '    if ((*env)->ExceptionCheck(env)) {\n',
             '        (*env)->ExceptionClear(env);\n',
             '        object = NULL;\n',
             '    }\n',
             '    return object;\n',
             '}\n']
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'engine_math.c')) as f:
        overrides = f.read()
    defined = set(re.findall(r'JNICALL (Java_\w+)\(', overrides))
    defined |= set('Java_com_sonyericsson_scenic_Camera_' + name
                   for name in re.findall(r'^CAM_(?:INT|FLOAT)\((\w+),', overrides, re.M))
    lines += ['#include <stdint.h>\n', overrides]
    count = 0
    for root, dirs, files in sorted(os.walk(os.path.join(classes_dir, PACKAGE))):
        dirs.sort()
        for file in sorted(files):
            path = os.path.join(root, file)
            relative = os.path.relpath(path, classes_dir).replace(os.sep, '/')
            if not file.endswith('.class') or relative.startswith(LEFT_OUT):
                continue
            class_name, methods = native_methods(path)
            for function in c_functions(class_name, methods):
                count += 1
                if re.search(r'JNICALL (Java_\w+)\(', function).group(1) in defined:
                    continue
                lines.append(function)
    c_file = os.path.join(out_dir, 'sceniccore_stub.c')
    with open(c_file, 'w') as f:
        f.writelines(lines)
    home = java_home()
    include = os.path.join(home, 'include')
    subprocess.check_call(['gcc', '-shared', '-fPIC', '-O0', '-I' + include, '-I' + os.path.join(include, 'linux'),
                           '-o', os.path.join(out_dir, 'libsceniccore.so'), c_file, '-lm'])
    print('sceniccore stand-in: %d native methods (%d with engine math) -> %s'
          % (count, len(defined), os.path.join(out_dir, 'libsceniccore.so')))


if __name__ == '__main__':
    main()
