/* Stand-in for part of the engine core libsceniccore (not in the first commit, served by no registry):
 * the scene-graph, camera and bounding-volume math that the album grid's layout, scroll and tap
 * mapping go through (SceneNode/Transform world transforms, AABB, Ray, Plane, Frustum, Camera
 * projection and hit rays, RendererNode/DefaultRenderer camera, GeometryNode mesh bounds), and the
 * render backend's texture loading (see "textures" below).
 * generate.py pastes this file into the generated stand-in and writes no no-op for the functions
 * defined here; every other native stays a no-op. Nothing here renders.
 *
 * Conventions (from the Java callers): matrices are column-major like Matrix4 (element col*4+row);
 * Transform.translate/scale/rotate multiply on the right (M = M * T), a node's world transform is
 * its parent's world transform times its own; a plane holds a normal n and d with n.x = d
 * (UiDispatcher sets it as (n, p.n)); Camera.setPerspectiveProjection takes (near, far, left,
 * right, bottom, top) and (near, far, fov), as StereoCamera and the album apps call it; the
 * "NearDepth" helpers measure depth from the near plane (the grid lies at z = -2 with near 1 and
 * depth 1); calculateHitRayScreen takes pixel coordinates with y from the top of the surface, as
 * UiDispatcher passes MotionEvent.getX()/getY(). Native objects are never freed (a handle can be
 * shared by several Java wrappers). Changing a node (its transform, visibility or children) marks
 * the scene dirty; the next SceneNode.nativeUpdateScene of a root that a RenderManager has traversed
 * then tells that manager's FrameDirtyListener, as the engine's native dirty event does, so the
 * view keeps drawing frames while the grid animates and suspends them when it is at rest. */
#include <math.h>
#include <stdlib.h>
#include <string.h>

enum { T_XFORM = 0x5c01, T_NODE, T_BOX, T_RAY, T_PLANE, T_FRUSTUM, T_CAMERA, T_RENDERER, T_MESH, T_MANAGER,
       T_BACKEND, T_LOADER };

struct node;

typedef struct { int tag; float m[16]; struct node *owner; int local; } xform;
typedef struct { int tag; jobject listener; struct node *root; } manager;
typedef struct { int tag; float min[3], max[3]; int empty; } box;
typedef struct { int tag; float o[3], d[3]; } ray;
typedef struct { int tag; float n[3], d; } plane;
typedef struct { int tag; plane p[6]; float ntr[3]; } frustum;
typedef struct { int tag; jobject camera; } renderer;
typedef struct { int tag; box *bv; } mesh;
typedef struct node {
    int tag;
    jweak self;
    char *name;
    xform *local, *world;
    struct node *parent, **kids;
    int nkids, cap, visible, refframe;
    box *bv;
    jobject mesh, renderer;
    manager *rm;
} node;
typedef struct {
    int tag;
    float eye[3], dir[3], up[3];
    float n, f, l, r, b, t, baseB, baseT;
    int ortho, autoaspect, vx, vy, vw, vh, sw, sh;
} camera;

/* Set when a node changes; cleared when a root's update reports it. */
static int scene_dirty;

/* ---- handles and Java fields ---- */

static void *handle(JNIEnv *env, jobject obj, int tag) {
    jclass nc;
    jfieldID fid;
    int *p;
    if (obj == NULL) return NULL;
    nc = (*env)->FindClass(env, "com/sonyericsson/scenic/util/NativeClass");
    fid = nc ? (*env)->GetFieldID(env, nc, "mNativeAddress", "J") : NULL;
    if (fid == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    p = (int *) (intptr_t) (*env)->GetLongField(env, obj, fid);
    return (p != NULL && *p == tag) ? p : NULL;
}

static jobject wrap(JNIEnv *env, const char *cls, void *ptr) {
    jclass type = (*env)->FindClass(env, cls);
    jmethodID ctor = type ? (*env)->GetMethodID(env, type, "<init>", "(J)V") : NULL;
    if (ctor == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (*env)->NewObject(env, type, ctor, (jlong) (intptr_t) ptr);
}

static void getv(JNIEnv *env, jobject v, float out[3]) {
    jclass c = (*env)->GetObjectClass(env, v);
    out[0] = (*env)->GetFloatField(env, v, (*env)->GetFieldID(env, c, "x", "F"));
    out[1] = (*env)->GetFloatField(env, v, (*env)->GetFieldID(env, c, "y", "F"));
    out[2] = (*env)->GetFloatField(env, v, (*env)->GetFieldID(env, c, "z", "F"));
}

static void setv(JNIEnv *env, jobject v, const float in[3]) {
    jclass c;
    if (v == NULL) return;
    c = (*env)->GetObjectClass(env, v);
    (*env)->SetFloatField(env, v, (*env)->GetFieldID(env, c, "x", "F"), in[0]);
    (*env)->SetFloatField(env, v, (*env)->GetFieldID(env, c, "y", "F"), in[1]);
    (*env)->SetFloatField(env, v, (*env)->GetFieldID(env, c, "z", "F"), in[2]);
}

static jfloatArray matrix_array(JNIEnv *env, jobject m) {
    jclass c = (*env)->GetObjectClass(env, m);
    return (jfloatArray) (*env)->GetObjectField(env, m, (*env)->GetFieldID(env, c, "elements", "[F"));
}

static void getm(JNIEnv *env, jobject m, float out[16]) {
    (*env)->GetFloatArrayRegion(env, matrix_array(env, m), 0, 16, out);
}

static void setm(JNIEnv *env, jobject m, const float in[16]) {
    if (m != NULL) (*env)->SetFloatArrayRegion(env, matrix_array(env, m), 0, 16, in);
}

/* ---- vector and matrix math ---- */

static float dot3(const float *a, const float *b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

static void cross3(const float *a, const float *b, float *out) {
    float x = a[1] * b[2] - a[2] * b[1], y = a[2] * b[0] - a[0] * b[2], z = a[0] * b[1] - a[1] * b[0];
    out[0] = x; out[1] = y; out[2] = z;
}

static void norm3(float *v) {
    float len = sqrtf(dot3(v, v));
    if (len > 0) { v[0] /= len; v[1] /= len; v[2] /= len; }
}

static void identity(float *m) {
    memset(m, 0, 16 * sizeof(float));
    m[0] = m[5] = m[10] = m[15] = 1;
}

/* out = a * b (column-major); out may be a or b */
static void mul4(const float *a, const float *b, float *out) {
    float r[16];
    int row, col, k;
    for (col = 0; col < 4; col++) {
        for (row = 0; row < 4; row++) {
            float s = 0;
            for (k = 0; k < 4; k++) s += a[k * 4 + row] * b[col * 4 + k];
            r[col * 4 + row] = s;
        }
    }
    memcpy(out, r, sizeof(r));
}

static void point4(const float *m, const float *p, float *out) {
    float x = m[0] * p[0] + m[4] * p[1] + m[8] * p[2] + m[12];
    float y = m[1] * p[0] + m[5] * p[1] + m[9] * p[2] + m[13];
    float z = m[2] * p[0] + m[6] * p[1] + m[10] * p[2] + m[14];
    out[0] = x; out[1] = y; out[2] = z;
}

/* ---- boxes ---- */

static box *new_box(void) {
    box *b = calloc(1, sizeof(box));
    b->tag = T_BOX;
    b->empty = 1;
    return b;
}

static void box_add(box *b, const float *p) {
    int i;
    for (i = 0; i < 3; i++) {
        if (b->empty || p[i] < b->min[i]) b->min[i] = p[i];
        if (b->empty || p[i] > b->max[i]) b->max[i] = p[i];
    }
    b->empty = 0;
}

static void box_add_box(box *b, const box *o) {
    if (o == NULL || o->empty) return;
    box_add(b, o->min);
    box_add(b, o->max);
}

/* Adds the eight corners of src, transformed by m, to dst. */
static void box_add_transformed(box *dst, const box *src, const float *m) {
    int i;
    if (src == NULL || src->empty) return;
    for (i = 0; i < 8; i++) {
        float p[3] = { (i & 1) ? src->max[0] : src->min[0], (i & 2) ? src->max[1] : src->min[1],
                       (i & 4) ? src->max[2] : src->min[2] };
        point4(m, p, p);
        box_add(dst, p);
    }
}

/* Slab test; on a hit stores the entry point (the origin when it starts inside). */
static int ray_box(const ray *r, const box *b, float *point) {
    float tmin = 0, tmax = INFINITY;
    int i;
    if (b == NULL || b->empty) return 0;
    for (i = 0; i < 3; i++) {
        if (fabsf(r->d[i]) < 1e-12f) {
            if (r->o[i] < b->min[i] || r->o[i] > b->max[i]) return 0;
        } else {
            float t1 = (b->min[i] - r->o[i]) / r->d[i], t2 = (b->max[i] - r->o[i]) / r->d[i];
            if (t1 > t2) { float s = t1; t1 = t2; t2 = s; }
            if (t1 > tmin) tmin = t1;
            if (t2 < tmax) tmax = t2;
            if (tmin > tmax) return 0;
        }
    }
    if (point) for (i = 0; i < 3; i++) point[i] = r->o[i] + r->d[i] * tmin;
    return 1;
}

/* ---- transforms and nodes ---- */

static xform *new_xform(node *owner) {
    xform *x = calloc(1, sizeof(xform));
    x->tag = T_XFORM;
    x->owner = owner;
    identity(x->m);
    return x;
}

static void world_matrix(node *n, float *out) {
    if (n->parent == NULL || n->refframe == 1) {
        memcpy(out, n->local->m, 16 * sizeof(float));
    } else {
        world_matrix(n->parent, out);
        mul4(out, n->local->m, out);
    }
}

/* The current matrix of a transform; a node's world transform is recomputed on every read. */
static float *xm(xform *x) {
    if (x->owner != NULL) world_matrix(x->owner, x->m);
    return x->m;
}

static node *new_node(void) {
    node *n = calloc(1, sizeof(node));
    n->tag = T_NODE;
    n->local = new_xform(NULL);
    n->local->local = 1;
    n->world = new_xform(n);
    n->visible = 1;
    return n;
}

static void detach(node *child) {
    node *p = child->parent;
    int i;
    if (p == NULL) return;
    for (i = 0; i < p->nkids; i++) {
        if (p->kids[i] == child) {
            memmove(p->kids + i, p->kids + i + 1, (p->nkids - i - 1) * sizeof(node *));
            p->nkids--;
            break;
        }
    }
    child->parent = NULL;
    scene_dirty = 1;
}

static void attach(node *p, int index, node *child) {
    if (p == NULL || child == NULL || p == child) return;
    detach(child);
    if (p->nkids == p->cap) {
        p->cap = p->cap ? p->cap * 2 : 4;
        p->kids = realloc(p->kids, p->cap * sizeof(node *));
    }
    if (index < 0 || index > p->nkids) index = p->nkids;
    memmove(p->kids + index + 1, p->kids + index, (p->nkids - index) * sizeof(node *));
    p->kids[index] = child;
    p->nkids++;
    child->parent = p;
    scene_dirty = 1;
}

static box *mesh_box(JNIEnv *env, node *n) {
    mesh *m = n->mesh ? handle(env, n->mesh, T_MESH) : NULL;
    return m ? m->bv : NULL;
}

/* World bounds: the node's own volume (or its mesh's) moved by its world transform, else the union
 * of its children's world bounds. */
static void world_box(JNIEnv *env, node *n, box *out) {
    box *own = n->bv ? n->bv : mesh_box(env, n);
    int i;
    if (own != NULL) {
        float m[16];
        world_matrix(n, m);
        box_add_transformed(out, own, m);
        return;
    }
    for (i = 0; i < n->nkids; i++) world_box(env, n->kids[i], out);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_util_NativeClass_init(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    if (n != NULL && n->self == NULL) n->self = (*env)->NewWeakGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_util_NativeClass_free(JNIEnv *env, jclass clazz, jlong a0) {}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_Transform_alloc(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) new_xform(NULL);
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Transform_setIdentity(JNIEnv *env, jobject thiz) {
    xform *x = handle(env, thiz, T_XFORM);
    if (x && x->local) scene_dirty = 1;
    if (x) identity(x->m);
    return thiz;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Transform_set___3F(JNIEnv *env, jobject thiz, jfloatArray a0) {
    xform *x = handle(env, thiz, T_XFORM);
    if (x && x->local) scene_dirty = 1;
    if (x && a0) (*env)->GetFloatArrayRegion(env, a0, 0, 16, x->m);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Transform_set__Lcom_sonyericsson_scenic_math_Matrix4_2(JNIEnv *env, jobject thiz, jobject a0) {
    xform *x = handle(env, thiz, T_XFORM);
    if (x && x->local) scene_dirty = 1;
    if (x && a0) getm(env, a0, x->m);
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Transform_set__Lcom_sonyericsson_scenic_Transform_2(JNIEnv *env, jobject thiz, jobject a0) {
    xform *x = handle(env, thiz, T_XFORM), *o = handle(env, a0, T_XFORM);
    if (x && x->local) scene_dirty = 1;
    if (x && o) memcpy(x->m, xm(o), sizeof(x->m));
    return thiz;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Transform_getMatrix(JNIEnv *env, jobject thiz, jobject a0) {
    xform *x = handle(env, thiz, T_XFORM);
    if (x) setm(env, a0, xm(x));
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Transform_combine__Lcom_sonyericsson_scenic_Transform_2(JNIEnv *env, jobject thiz, jobject a0) {
    xform *x = handle(env, thiz, T_XFORM), *o = handle(env, a0, T_XFORM);
    if (x && x->local) scene_dirty = 1;
    if (x && o) mul4(x->m, xm(o), x->m);
    return thiz;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Transform_combine__Lcom_sonyericsson_scenic_Transform_2Lcom_sonyericsson_scenic_Transform_2(JNIEnv *env, jobject thiz, jobject a0, jobject a1) {
    xform *x = handle(env, thiz, T_XFORM), *a = handle(env, a0, T_XFORM), *b = handle(env, a1, T_XFORM);
    if (x && x->local) scene_dirty = 1;
    if (x && a && b) {
        float m[16];
        memcpy(m, xm(a), sizeof(m));
        mul4(m, xm(b), x->m);
    }
    return thiz;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Transform_rotate__FFFF(JNIEnv *env, jobject thiz, jfloat angle, jfloat ax, jfloat ay, jfloat az) {
    xform *x = handle(env, thiz, T_XFORM);
    float a[3] = { ax, ay, az }, r[16], c, s, k;
    if (x == NULL || dot3(a, a) == 0) return thiz;
    if (x->local) scene_dirty = 1;
    norm3(a);
    c = cosf(angle * (float) M_PI / 180.0f);
    s = sinf(angle * (float) M_PI / 180.0f);
    k = 1 - c;
    identity(r);
    r[0] = a[0] * a[0] * k + c;        r[4] = a[0] * a[1] * k - a[2] * s; r[8] = a[0] * a[2] * k + a[1] * s;
    r[1] = a[1] * a[0] * k + a[2] * s; r[5] = a[1] * a[1] * k + c;        r[9] = a[1] * a[2] * k - a[0] * s;
    r[2] = a[2] * a[0] * k - a[1] * s; r[6] = a[2] * a[1] * k + a[0] * s; r[10] = a[2] * a[2] * k + c;
    mul4(x->m, r, x->m);
    return thiz;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Transform_scale__FFF(JNIEnv *env, jobject thiz, jfloat sx, jfloat sy, jfloat sz) {
    xform *x = handle(env, thiz, T_XFORM);
    int i;
    if (x && x->local) scene_dirty = 1;
    if (x) for (i = 0; i < 4; i++) { x->m[i] *= sx; x->m[4 + i] *= sy; x->m[8 + i] *= sz; }
    return thiz;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Transform_scale__F(JNIEnv *env, jobject thiz, jfloat s) {
    return Java_com_sonyericsson_scenic_Transform_scale__FFF(env, thiz, s, s, s);
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Transform_translate__FFF(JNIEnv *env, jobject thiz, jfloat tx, jfloat ty, jfloat tz) {
    xform *x = handle(env, thiz, T_XFORM);
    int i;
    if (x && x->local) scene_dirty = 1;
    if (x) for (i = 0; i < 4; i++) x->m[12 + i] += x->m[i] * tx + x->m[4 + i] * ty + x->m[8 + i] * tz;
    return thiz;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Transform_translate__Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0) {
    float v[3];
    if (a0 == NULL) return thiz;
    getv(env, a0, v);
    return Java_com_sonyericsson_scenic_Transform_translate__FFF(env, thiz, v[0], v[1], v[2]);
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_SceneNode_alloc(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) new_node();
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_GeometryNode_alloc(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) new_node();
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_RendererNode_alloc(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) new_node();
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_LightSource_alloc(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) new_node();
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode__1addChild__ILcom_sonyericsson_scenic_SceneNode_2(JNIEnv *env, jobject thiz, jint a0, jobject a1) {
    attach(handle(env, thiz, T_NODE), a0, handle(env, a1, T_NODE));
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode__1addChild__Lcom_sonyericsson_scenic_SceneNode_2(JNIEnv *env, jobject thiz, jobject a0) {
    attach(handle(env, thiz, T_NODE), -1, handle(env, a0, T_NODE));
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode__1removeChild__I(JNIEnv *env, jobject thiz, jint a0) {
    node *n = handle(env, thiz, T_NODE);
    if (n && a0 >= 0 && a0 < n->nkids) detach(n->kids[a0]);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode__1removeChild__Lcom_sonyericsson_scenic_SceneNode_2(JNIEnv *env, jobject thiz, jobject a0) {
    node *n = handle(env, thiz, T_NODE), *c = handle(env, a0, T_NODE);
    if (n && c && c->parent == n) detach(c);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode_setName(JNIEnv *env, jobject thiz, jstring a0) {
    node *n = handle(env, thiz, T_NODE);
    const char *s;
    if (n == NULL || a0 == NULL) return;
    s = (*env)->GetStringUTFChars(env, a0, NULL);
    free(n->name);
    n->name = strdup(s);
    (*env)->ReleaseStringUTFChars(env, a0, s);
}

JNIEXPORT jstring JNICALL Java_com_sonyericsson_scenic_SceneNode_getName(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    return (*env)->NewStringUTF(env, n && n->name ? n->name : "");
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_SceneNode_getTransform(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    return wrap(env, "com/sonyericsson/scenic/Transform", n ? (void *) n->local : (void *) new_xform(NULL));
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode_setTransform(JNIEnv *env, jobject thiz, jobject a0) {
    node *n = handle(env, thiz, T_NODE);
    xform *x = handle(env, a0, T_XFORM);
    if (n && x) {
        memcpy(n->local->m, xm(x), sizeof(n->local->m));
        scene_dirty = 1;
    }
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_SceneNode_getWorldTransform(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    return wrap(env, "com/sonyericsson/scenic/Transform", n ? (void *) n->world : (void *) new_xform(NULL));
}

JNIEXPORT jboolean JNICALL Java_com_sonyericsson_scenic_SceneNode_isVisible(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    return n && n->visible ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode_setVisible(JNIEnv *env, jobject thiz, jboolean a0) {
    node *n = handle(env, thiz, T_NODE);
    if (n && n->visible != (a0 ? 1 : 0)) {
        n->visible = a0 ? 1 : 0;
        scene_dirty = 1;
    }
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_SceneNode_getParent(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    if (n == NULL || n->parent == NULL || n->parent->self == NULL) return NULL;
    return (*env)->NewLocalRef(env, n->parent->self);
}

JNIEXPORT jboolean JNICALL Java_com_sonyericsson_scenic_SceneNode_isAncestor(JNIEnv *env, jobject thiz, jobject a0) {
    node *n = handle(env, thiz, T_NODE), *c = handle(env, a0, T_NODE);
    for (; n && c; c = c->parent) if (c == n) return JNI_TRUE;
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode_setReferenceFrame(JNIEnv *env, jobject thiz, jint a0) {
    node *n = handle(env, thiz, T_NODE);
    if (n) n->refframe = a0;
}

JNIEXPORT jint JNICALL Java_com_sonyericsson_scenic_SceneNode_getReferenceFrame(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    return n ? n->refframe : 0;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode_setBoundingVolume(JNIEnv *env, jobject thiz, jobject a0) {
    node *n = handle(env, thiz, T_NODE);
    box *b = handle(env, a0, T_BOX);
    if (n == NULL) return;
    if (b == NULL) {
        n->bv = NULL;
        return;
    }
    if (n->bv == NULL) n->bv = new_box();
    *n->bv = *b;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_SceneNode_getBoundingVolume(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    box *own = n ? (n->bv ? n->bv : mesh_box(env, n)) : NULL;
    return own ? wrap(env, "com/sonyericsson/scenic/math/AABB", own) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_SceneNode_getWorldBoundingVolume(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    box *b;
    if (n == NULL) return NULL;
    b = new_box();
    world_box(env, n, b);
    if (b->empty) {
        free(b);
        return NULL;
    }
    return wrap(env, "com/sonyericsson/scenic/math/AABB", b);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_GeometryNode__1setMesh(JNIEnv *env, jobject thiz, jobject a0) {
    node *n = handle(env, thiz, T_NODE);
    if (n == NULL) return;
    if (n->mesh) (*env)->DeleteGlobalRef(env, n->mesh);
    n->mesh = a0 ? (*env)->NewGlobalRef(env, a0) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_GeometryNode_getMesh(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    return n && n->mesh ? (*env)->NewLocalRef(env, n->mesh) : NULL;
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_geometry_Mesh_alloc(JNIEnv *env, jclass clazz) {
    mesh *m = calloc(1, sizeof(mesh));
    m->tag = T_MESH;
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_geometry_Mesh_setBoundingVolume(JNIEnv *env, jobject thiz, jobject a0) {
    mesh *m = handle(env, thiz, T_MESH);
    box *b = handle(env, a0, T_BOX);
    if (m == NULL) return;
    if (b == NULL) {
        m->bv = NULL;
        return;
    }
    if (m->bv == NULL) m->bv = new_box();
    *m->bv = *b;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_geometry_Mesh_getBoundingVolume(JNIEnv *env, jobject thiz) {
    mesh *m = handle(env, thiz, T_MESH);
    return m && m->bv ? wrap(env, "com/sonyericsson/scenic/math/AABB", m->bv) : NULL;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_RendererNode_setRenderer(JNIEnv *env, jobject thiz, jobject a0) {
    node *n = handle(env, thiz, T_NODE);
    if (n == NULL) return;
    if (n->renderer) (*env)->DeleteGlobalRef(env, n->renderer);
    n->renderer = a0 ? (*env)->NewGlobalRef(env, a0) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_RendererNode_getRenderer(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    return n && n->renderer ? (*env)->NewLocalRef(env, n->renderer) : NULL;
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_render_graph_DefaultRenderer_alloc(JNIEnv *env, jclass clazz) {
    renderer *r = calloc(1, sizeof(renderer));
    r->tag = T_RENDERER;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_render_graph_DefaultRenderer_setCamera(JNIEnv *env, jobject thiz, jobject a0) {
    renderer *r = handle(env, thiz, T_RENDERER);
    if (r == NULL) return;
    if (r->camera) (*env)->DeleteGlobalRef(env, r->camera);
    r->camera = a0 ? (*env)->NewGlobalRef(env, a0) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_render_graph_DefaultRenderer_getCamera(JNIEnv *env, jobject thiz) {
    renderer *r = handle(env, thiz, T_RENDERER);
    return r && r->camera ? (*env)->NewLocalRef(env, r->camera) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_RendererNode_getCamera(JNIEnv *env, jobject thiz) {
    node *n = handle(env, thiz, T_NODE);
    renderer *r = n && n->renderer ? handle(env, n->renderer, T_RENDERER) : NULL;
    return r && r->camera ? (*env)->NewLocalRef(env, r->camera) : NULL;
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_render_graph_RenderManager_alloc(JNIEnv *env, jclass clazz) {
    manager *m = calloc(1, sizeof(manager));
    m->tag = T_MANAGER;
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_render_graph_RenderManager_setFrameDirtyListener(JNIEnv *env, jobject thiz, jobject a0) {
    manager *m = handle(env, thiz, T_MANAGER);
    if (m == NULL) return;
    if (m->listener) (*env)->DeleteGlobalRef(env, m->listener);
    m->listener = a0 ? (*env)->NewGlobalRef(env, a0) : NULL;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_render_graph_RenderManager_traverse(JNIEnv *env, jobject thiz, jobject a0) {
    node *root = handle(env, a0, T_NODE);
    manager *m = handle(env, thiz, T_MANAGER);
    if (root) root->rm = m;
    if (m) m->root = root;
}

/* The root's scene update: a change since the last one is reported as a dirty frame. */
JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_SceneNode_nativeUpdateScene(JNIEnv *env, jobject thiz, jlong a0, jfloat a1) {
    node *root = handle(env, thiz, T_NODE);
    jclass type;
    jmethodID method;
    if (root == NULL || root->rm == NULL || root->rm->listener == NULL || !scene_dirty) return;
    scene_dirty = 0;
    type = (*env)->GetObjectClass(env, root->rm->listener);
    method = (*env)->GetMethodID(env, type, "onFrameDirty", "(I)V");
    if (method) (*env)->CallVoidMethod(env, root->rm->listener, method, 0);
    else (*env)->ExceptionClear(env);
}

/* The screen the backend draws on: an empty engine still has one. */
JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_render_GLES20QueuedRenderBackend_getDefaultRenderTarget(JNIEnv *env, jobject thiz) {
    return fresh(env, "com/sonyericsson/scenic/render/GLES20QueuedRenderBackend$ScreenTarget");
}

/* ---- textures ----
 * The queued backend loads a texture on its GL thread, at the next runFrame: one handed to createTexture (with the
 * data it had then), and one that a drawn material holds whose pixels are dirty (new data, Texture.reload). It
 * gives the texture a GL name, lets its TextureData fill a TextureLoaderContext and reports the name with
 * Texture.setId, which clears the dirty mark; a texture it has loaded is loaded again at the frame after it is
 * marked dirty. The loader context keeps which layers and levels hold storage; the pixels go nowhere. */

typedef struct { int tag; unsigned int levels[6]; } loader;
typedef struct {
    jweak texture;
    jobject data;
    int create;
    loader ctx;
} tex;
typedef struct { int tag; tex **texs; int ntexs, cap, names; } backend;

static jmethodID texture_method(JNIEnv *env, const char *name, const char *sig) {
    jclass type = (*env)->FindClass(env, "com/sonyericsson/scenic/texture/Texture");
    return (*env)->GetMethodID(env, type, name, sig);
}

static void backend_call(JNIEnv *env, jobject thiz, const char *name, jobject data) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name,
                                           "(Lcom/sonyericsson/scenic/graphicsdata/texture/TextureData;)V");
    (*env)->CallVoidMethod(env, thiz, method, data);
}

/* The backend's entry of a texture, added if new; the caller holds the backend's monitor. */
static tex *texture_entry(JNIEnv *env, backend *b, jobject t) {
    tex *e;
    int i;
    for (i = 0; i < b->ntexs; i++) {
        if ((*env)->IsSameObject(env, b->texs[i]->texture, t)) return b->texs[i];
    }
    if (b->ntexs == b->cap) {
        b->cap = b->cap ? b->cap * 2 : 16;
        b->texs = realloc(b->texs, b->cap * sizeof(tex *));
    }
    e = calloc(1, sizeof(tex));
    e->texture = (*env)->NewWeakGlobalRef(env, t);
    e->ctx.tag = T_LOADER;
    b->texs[b->ntexs++] = e;
    return e;
}

/* Lets go of the data an entry keeps for its next load. */
static void release_data(JNIEnv *env, jobject thiz, tex *e) {
    if (e->data) {
        backend_call(env, thiz, "_releaseTextureDataRef", e->data);
        (*env)->DeleteGlobalRef(env, e->data);
        e->data = NULL;
    }
}

/* Drops entry i (a deleted or collected texture) with the data it still keeps. */
static void drop_entry(JNIEnv *env, jobject thiz, backend *b, int i) {
    tex *e = b->texs[i];
    release_data(env, thiz, e);
    (*env)->DeleteWeakGlobalRef(env, e->texture);
    b->texs[i] = b->texs[--b->ntexs];
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_render_GLES20QueuedRenderBackend_alloc(JNIEnv *env, jclass clazz) {
    backend *b = calloc(1, sizeof(backend));
    b->tag = T_BACKEND;
    return (jlong) (intptr_t) b;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_render_GLES20QueuedRenderBackend_createTexture(JNIEnv *env, jobject thiz, jobject a0) {
    backend *b = handle(env, thiz, T_BACKEND);
    jobject data;
    tex *e;
    if (b == NULL || a0 == NULL) return;
    data = (*env)->CallObjectMethod(env, a0, texture_method(env, "getData",
                                    "()Lcom/sonyericsson/scenic/graphicsdata/texture/TextureData;"));
    (*env)->MonitorEnter(env, thiz);
    e = texture_entry(env, b, a0);
    release_data(env, thiz, e);
    e->data = data ? (*env)->NewGlobalRef(env, data) : NULL;
    if (data) backend_call(env, thiz, "_keepTextureDataRef", data);
    e->create = 1;
    (*env)->MonitorExit(env, thiz);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_render_GLES20QueuedRenderBackend_deleteTexture(JNIEnv *env, jobject thiz, jobject a0) {
    backend *b = handle(env, thiz, T_BACKEND);
    int i;
    if (b == NULL) return;
    (*env)->MonitorEnter(env, thiz);
    for (i = 0; i < b->ntexs; i++) {
        if ((*env)->IsSameObject(env, b->texs[i]->texture, a0)) {
            drop_entry(env, thiz, b, i);
            break;
        }
    }
    (*env)->MonitorExit(env, thiz);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_render_GLES20QueuedRenderBackend_destroy(JNIEnv *env, jobject thiz) {
    backend *b = handle(env, thiz, T_BACKEND);
    if (b == NULL) return;
    (*env)->MonitorEnter(env, thiz);
    while (b->ntexs > 0) drop_entry(env, thiz, b, b->ntexs - 1);
    (*env)->MonitorExit(env, thiz);
}

/* Loads one texture: a new GL name if it has none, its data (if any) through a loader context, then setId. */
static void load_texture(JNIEnv *env, jobject thiz, backend *b, tex *e, jobject t, jobject data) {
    int id = (*env)->CallIntMethod(env, t, texture_method(env, "getId", "()I"));
    jobject context;
    if (id == 0) {
        id = ++b->names;
        memset(e->ctx.levels, 0, sizeof(e->ctx.levels));
    }
    if (data != NULL) {
        context = wrap(env, "com/sonyericsson/scenic/graphicsdata/texture/TextureLoaderContext", &e->ctx);
        (*env)->CallVoidMethod(env, data, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, data),
                               "loadTextureData", "(Lcom/sonyericsson/scenic/graphicsdata/texture/TextureLoaderContext;)V"),
                               context);
        if ((*env)->ExceptionCheck(env)) return;
        (*env)->DeleteLocalRef(env, context);
    }
    (*env)->CallVoidMethod(env, t, texture_method(env, "setId", "(ILcom/sonyericsson/scenic/render/RenderBackend;)V"),
                           id, thiz);
}

/* The GL thread's frame: the textures waiting to be created or loaded again are loaded. The list is taken under
 * the backend's monitor and loaded outside it, so a TextureData may call back into the app's threads. */
JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_render_GLES20QueuedRenderBackend_runFrame(JNIEnv *env, jobject thiz) {
    backend *b = handle(env, thiz, T_BACKEND);
    jmethodID dirty = texture_method(env, "isPixelsDirty", "()Z");
    jmethodID get_data = texture_method(env, "getData", "()Lcom/sonyericsson/scenic/graphicsdata/texture/TextureData;");
    tex **work;
    jobject *textures, *datas;
    int i, n = 0;
    if (b == NULL) return;
    (*env)->MonitorEnter(env, thiz);
    work = malloc((b->ntexs + 1) * sizeof(tex *));
    textures = malloc((b->ntexs + 1) * sizeof(jobject));
    datas = malloc((b->ntexs + 1) * sizeof(jobject));
    for (i = b->ntexs - 1; i >= 0; i--) {
        tex *e = b->texs[i];
        jobject t = (*env)->NewLocalRef(env, e->texture);
        if (t == NULL) {
            drop_entry(env, thiz, b, i);
        } else if (e->create || (*env)->CallBooleanMethod(env, t, dirty)) {
            work[n] = e;
            textures[n] = (*env)->NewGlobalRef(env, t);
            datas[n++] = e->create ? e->data : NULL;
            e->data = NULL;
            e->create = 0;
        }
        if (t != NULL) (*env)->DeleteLocalRef(env, t);
    }
    (*env)->MonitorExit(env, thiz);
    for (i = 0; i < n; i++) {
        if (!(*env)->ExceptionCheck(env)) {
            int kept = datas[i] != NULL;
            jobject data = kept ? datas[i] : (*env)->CallObjectMethod(env, textures[i], get_data);
            load_texture(env, thiz, b, work[i], textures[i], data);
            if (kept && !(*env)->ExceptionCheck(env)) backend_call(env, thiz, "_releaseTextureDataRef", data);
            if (!kept && data != NULL) (*env)->DeleteLocalRef(env, data);
        }
        if (datas[i] != NULL) (*env)->DeleteGlobalRef(env, datas[i]);
        (*env)->DeleteGlobalRef(env, textures[i]);
    }
    free(work);
    free(textures);
    free(datas);
}

/* The textures of the visible geometry under a node: the stand-in keeps no material of its own, so it reads
 * the Java references the node and its material hold (GeometryNode.mMaterial, Material.mTextures). */
static void drawn_textures(JNIEnv *env, backend *b, node *n, jclass geometry) {
    jobject self, material, list;
    int i, count;
    if (!n->visible) return;
    self = n->self ? (*env)->NewLocalRef(env, n->self) : NULL;
    if (self != NULL && (*env)->IsInstanceOf(env, self, geometry)) {
        material = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, geometry, "mMaterial",
                                          "Lcom/sonyericsson/scenic/material/Material;"));
        list = material ? (*env)->GetObjectField(env, material, (*env)->GetFieldID(env,
                          (*env)->FindClass(env, "com/sonyericsson/scenic/material/Material"), "mTextures",
                          "Ljava/util/ArrayList;")) : NULL;
        count = list ? (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env,
                        (*env)->GetObjectClass(env, list), "size", "()I")) : 0;
        for (i = 0; i < count; i++) {
            jobject t = (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env,
                                                 (*env)->GetObjectClass(env, list), "get", "(I)Ljava/lang/Object;"), i);
            if (t != NULL) texture_entry(env, b, t);
            (*env)->DeleteLocalRef(env, t);
        }
        if (list) (*env)->DeleteLocalRef(env, list);
        if (material) (*env)->DeleteLocalRef(env, material);
    }
    if (self) (*env)->DeleteLocalRef(env, self);
    for (i = 0; i < n->nkids; i++) drawn_textures(env, b, n->kids[i], geometry);
}

/* The traversed scene's draws go to the backend: it meets the textures they use (nothing is drawn). */
JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_render_graph_RenderManager_render(JNIEnv *env, jobject thiz, jobject a0, jobject a1) {
    manager *m = handle(env, thiz, T_MANAGER);
    backend *b = handle(env, a0, T_BACKEND);
    if (m == NULL || m->root == NULL || b == NULL) return;
    (*env)->MonitorEnter(env, a0);
    drawn_textures(env, b, m->root, (*env)->FindClass(env, "com/sonyericsson/scenic/GeometryNode"));
    (*env)->MonitorExit(env, a0);
}

/* ---- the backend's texture loader context: which levels of which layers hold storage ---- */

/* Storage for a layer's level (glTexImage2D), as allocating or loading data gives it. */
static void allocate(JNIEnv *env, jobject thiz, int layer, int level) {
    loader *c = handle(env, thiz, T_LOADER);
    if (c && layer >= 0 && layer < 6 && level >= 0 && level < 32) c->levels[layer] |= 1u << level;
}

JNIEXPORT jboolean JNICALL Java_com_sonyericsson_scenic_graphicsdata_texture_TextureLoaderContext_isAllocated(JNIEnv *env, jobject thiz, jint a0, jint a1) {
    loader *c = handle(env, thiz, T_LOADER);
    return c && a0 >= 0 && a0 < 6 && a1 >= 0 && a1 < 32 && (c->levels[a0] >> a1 & 1u);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_graphicsdata_texture_TextureLoaderContext_allocateData(JNIEnv *env, jobject thiz, jint a0, jint a1) { allocate(env, thiz, a0, a1); }
JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_graphicsdata_texture_TextureLoaderContext_loadData__IILandroid_graphics_Bitmap_2II(JNIEnv *env, jobject thiz, jint a0, jint a1, jobject a2, jint a3, jint a4) { allocate(env, thiz, a0, a1); }
JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_graphicsdata_texture_TextureLoaderContext_loadData__IILjava_nio_ByteBuffer_2(JNIEnv *env, jobject thiz, jint a0, jint a1, jobject a2) { allocate(env, thiz, a0, a1); }
JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_graphicsdata_texture_TextureLoaderContext_loadData__II_3BII(JNIEnv *env, jobject thiz, jint a0, jint a1, jbyteArray a2, jint a3, jint a4) { allocate(env, thiz, a0, a1); }

/* ---- AABB ---- */

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_math_AABB_alloc(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) new_box();
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB_set__FFFFFF(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jfloat a2, jfloat a3, jfloat a4, jfloat a5) {
    box *b = handle(env, thiz, T_BOX);
    float lo[3] = { a0, a1, a2 }, hi[3] = { a3, a4, a5 };
    if (b == NULL) return;
    b->empty = 1;
    box_add(b, lo);
    box_add(b, hi);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB_set__Lcom_sonyericsson_scenic_math_Vector3_2Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0, jobject a1) {
    float lo[3], hi[3];
    if (a0 == NULL || a1 == NULL) return;
    getv(env, a0, lo);
    getv(env, a1, hi);
    Java_com_sonyericsson_scenic_math_AABB_set__FFFFFF(env, thiz, lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB_set__Lcom_sonyericsson_scenic_math_AABB_2(JNIEnv *env, jobject thiz, jobject a0) {
    box *b = handle(env, thiz, T_BOX), *o = handle(env, a0, T_BOX);
    if (b && o) *b = *o;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB_addPoint(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jfloat a2) {
    box *b = handle(env, thiz, T_BOX);
    float p[3] = { a0, a1, a2 };
    if (b) box_add(b, p);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB_expand(JNIEnv *env, jobject thiz, jobject a0) {
    box *b = handle(env, thiz, T_BOX);
    if (b) box_add_box(b, handle(env, a0, T_BOX));
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB_clear(JNIEnv *env, jobject thiz) {
    box *b = handle(env, thiz, T_BOX);
    if (b) {
        memset(b->min, 0, sizeof(b->min));
        memset(b->max, 0, sizeof(b->max));
        b->empty = 1;
    }
}

static jfloat box_width(JNIEnv *env, jobject thiz, int axis) {
    box *b = handle(env, thiz, T_BOX);
    return b && !b->empty ? b->max[axis] - b->min[axis] : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_math_AABB_getWidthX(JNIEnv *env, jobject thiz) { return box_width(env, thiz, 0); }
JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_math_AABB_getWidthY(JNIEnv *env, jobject thiz) { return box_width(env, thiz, 1); }
JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_math_AABB_getWidthZ(JNIEnv *env, jobject thiz) { return box_width(env, thiz, 2); }

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_math_AABB_getCenter(JNIEnv *env, jobject thiz, jobject a0) {
    box *b = handle(env, thiz, T_BOX);
    float c[3] = { 0, 0, 0 };
    int i;
    if (b && !b->empty) for (i = 0; i < 3; i++) c[i] = 0.5f * (b->min[i] + b->max[i]);
    setv(env, a0, c);
    return a0;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_math_AABB_getHalfWidths(JNIEnv *env, jobject thiz, jobject a0) {
    box *b = handle(env, thiz, T_BOX);
    float h[3] = { 0, 0, 0 };
    int i;
    if (b && !b->empty) for (i = 0; i < 3; i++) h[i] = 0.5f * (b->max[i] - b->min[i]);
    setv(env, a0, h);
    return a0;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB__1getMin(JNIEnv *env, jobject thiz, jobject a0) {
    box *b = handle(env, thiz, T_BOX);
    if (b) setv(env, a0, b->min);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB__1getMax(JNIEnv *env, jobject thiz, jobject a0) {
    box *b = handle(env, thiz, T_BOX);
    if (b) setv(env, a0, b->max);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB_transform__Lcom_sonyericsson_scenic_Transform_2(JNIEnv *env, jobject thiz, jobject a0) {
    box *b = handle(env, thiz, T_BOX);
    xform *x = handle(env, a0, T_XFORM);
    if (b && x) {
        box src = *b;
        b->empty = 1;
        box_add_transformed(b, &src, xm(x));
    }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_AABB_transform__Lcom_sonyericsson_scenic_math_Matrix4_2(JNIEnv *env, jobject thiz, jobject a0) {
    box *b = handle(env, thiz, T_BOX);
    float m[16];
    if (b && a0) {
        box src = *b;
        getm(env, a0, m);
        b->empty = 1;
        box_add_transformed(b, &src, m);
    }
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_math_AABB_copy(JNIEnv *env, jobject thiz) {
    box *b = handle(env, thiz, T_BOX), *c = new_box();
    if (b) *c = *b;
    return wrap(env, "com/sonyericsson/scenic/math/AABB", c);
}

/* ---- Ray ---- */

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_math_Ray_alloc(JNIEnv *env, jclass clazz) {
    ray *r = calloc(1, sizeof(ray));
    r->tag = T_RAY;
    r->d[2] = -1;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Ray_set(JNIEnv *env, jobject thiz, jobject a0) {
    ray *r = handle(env, thiz, T_RAY), *o = handle(env, a0, T_RAY);
    if (r && o) *r = *o;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Ray_getOrigin(JNIEnv *env, jobject thiz, jobject a0) {
    ray *r = handle(env, thiz, T_RAY);
    if (r) setv(env, a0, r->o);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Ray_getDirection(JNIEnv *env, jobject thiz, jobject a0) {
    ray *r = handle(env, thiz, T_RAY);
    if (r) setv(env, a0, r->d);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Ray_setOrigin__FFF(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jfloat a2) {
    ray *r = handle(env, thiz, T_RAY);
    if (r) { r->o[0] = a0; r->o[1] = a1; r->o[2] = a2; }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Ray_setOrigin__Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0) {
    ray *r = handle(env, thiz, T_RAY);
    if (r && a0) getv(env, a0, r->o);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Ray_setDirection__FFF(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jfloat a2) {
    ray *r = handle(env, thiz, T_RAY);
    if (r) { r->d[0] = a0; r->d[1] = a1; r->d[2] = a2; norm3(r->d); }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Ray_setDirection__Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0) {
    ray *r = handle(env, thiz, T_RAY);
    if (r && a0) { getv(env, a0, r->d); norm3(r->d); }
}

JNIEXPORT jboolean JNICALL Java_com_sonyericsson_scenic_math_Ray_intersectsWith__Lcom_sonyericsson_scenic_math_AABB_2Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0, jobject a1) {
    ray *r = handle(env, thiz, T_RAY);
    float p[3];
    if (r == NULL || !ray_box(r, handle(env, a0, T_BOX), p)) return JNI_FALSE;
    setv(env, a1, p);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_sonyericsson_scenic_math_Ray_intersectsWith__Lcom_sonyericsson_scenic_math_BoundingVolume_2Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0, jobject a1) {
    return Java_com_sonyericsson_scenic_math_Ray_intersectsWith__Lcom_sonyericsson_scenic_math_AABB_2Lcom_sonyericsson_scenic_math_Vector3_2(env, thiz, a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_sonyericsson_scenic_math_Ray_getIntersectionPoint(JNIEnv *env, jobject thiz, jobject a0, jobject a1) {
    ray *r = handle(env, thiz, T_RAY);
    plane *p = handle(env, a0, T_PLANE);
    float denom, t, q[3];
    if (r == NULL || p == NULL) return JNI_FALSE;
    denom = dot3(p->n, r->d);
    if (fabsf(denom) < 1e-12f) return JNI_FALSE;
    t = (p->d - dot3(p->n, r->o)) / denom;
    q[0] = r->o[0] + r->d[0] * t; q[1] = r->o[1] + r->d[1] * t; q[2] = r->o[2] + r->d[2] * t;
    setv(env, a1, q);
    return JNI_TRUE;
}

/* ---- Plane ---- */

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_math_Plane_alloc(JNIEnv *env, jclass clazz) {
    plane *p = calloc(1, sizeof(plane));
    p->tag = T_PLANE;
    return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Plane_set__FFFF(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jfloat a2, jfloat a3) {
    plane *p = handle(env, thiz, T_PLANE);
    if (p) { p->n[0] = a0; p->n[1] = a1; p->n[2] = a2; p->d = a3; }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Plane_set__Lcom_sonyericsson_scenic_math_Plane_2(JNIEnv *env, jobject thiz, jobject a0) {
    plane *p = handle(env, thiz, T_PLANE), *o = handle(env, a0, T_PLANE);
    if (p && o) *p = *o;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Plane_set__Lcom_sonyericsson_scenic_math_Vector3_2F(JNIEnv *env, jobject thiz, jobject a0, jfloat a1) {
    plane *p = handle(env, thiz, T_PLANE);
    if (p && a0) { getv(env, a0, p->n); p->d = a1; }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Plane_getNormal(JNIEnv *env, jobject thiz, jobject a0) {
    plane *p = handle(env, thiz, T_PLANE);
    if (p) setv(env, a0, p->n);
}

JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_math_Plane_getDistance(JNIEnv *env, jobject thiz) {
    plane *p = handle(env, thiz, T_PLANE);
    return p ? p->d : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_math_Plane_getDistanceToPoint(JNIEnv *env, jobject thiz, jobject a0) {
    plane *p = handle(env, thiz, T_PLANE);
    float q[3];
    if (p == NULL || a0 == NULL) return 0.0f;
    getv(env, a0, q);
    return dot3(p->n, q) - p->d;
}

/* ---- Camera ---- */

static void cam_adjust(camera *c) {
    /* Auto aspect keeps the horizontal extent and gives square pixels. */
    if (c->autoaspect && c->vw > 0 && c->vh > 0) {
        float half = 0.5f * (c->r - c->l) * c->vh / c->vw, mid = 0.5f * (c->baseB + c->baseT);
        c->b = mid - half;
        c->t = mid + half;
    } else {
        c->b = c->baseB;
        c->t = c->baseT;
    }
}

static void cam_basis(camera *c, float *s, float *u, float *f) {
    memcpy(f, c->dir, 3 * sizeof(float));
    norm3(f);
    cross3(f, c->up, s);
    norm3(s);
    cross3(s, f, u);
}

/* World point on the near plane at near-plane coordinates (x, y), relative to the eye. */
static void cam_near_point(camera *c, float x, float y, float *out) {
    float s[3], u[3], f[3];
    int i;
    cam_basis(c, s, u, f);
    for (i = 0; i < 3; i++) out[i] = s[i] * x + u[i] * y + f[i] * c->n;
}

JNIEXPORT jlong JNICALL Java_com_sonyericsson_scenic_Camera_alloc(JNIEnv *env, jclass clazz) {
    camera *c = calloc(1, sizeof(camera));
    c->tag = T_CAMERA;
    c->dir[2] = -1;
    c->up[1] = 1;
    c->n = 1; c->f = 100; c->l = -1; c->r = 1; c->baseB = c->b = -1; c->baseT = c->t = 1;
    c->autoaspect = 1;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_set(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA), *o = handle(env, a0, T_CAMERA);
    if (c && o) *c = *o;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setLookAt__FFFFFFFFF(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jfloat a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6, jfloat a7, jfloat a8) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c == NULL) return;
    c->eye[0] = a0; c->eye[1] = a1; c->eye[2] = a2;
    c->dir[0] = a3 - a0; c->dir[1] = a4 - a1; c->dir[2] = a5 - a2;
    norm3(c->dir);
    c->up[0] = a6; c->up[1] = a7; c->up[2] = a8;
    norm3(c->up);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setLookAt__Lcom_sonyericsson_scenic_math_Vector3_2Lcom_sonyericsson_scenic_math_Vector3_2Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0, jobject a1, jobject a2) {
    float e[3], a[3], u[3];
    if (a0 == NULL || a1 == NULL || a2 == NULL) return;
    getv(env, a0, e); getv(env, a1, a); getv(env, a2, u);
    Java_com_sonyericsson_scenic_Camera_setLookAt__FFFFFFFFF(env, thiz, e[0], e[1], e[2], a[0], a[1], a[2], u[0], u[1], u[2]);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setPosition__FFF(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jfloat a2) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c) { c->eye[0] = a0; c->eye[1] = a1; c->eye[2] = a2; }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setPosition__Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c && a0) getv(env, a0, c->eye);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setDirection__FFF(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jfloat a2) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c) { c->dir[0] = a0; c->dir[1] = a1; c->dir[2] = a2; norm3(c->dir); }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setDirection__Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c && a0) { getv(env, a0, c->dir); norm3(c->dir); }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setUp__FFF(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jfloat a2) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c) { c->up[0] = a0; c->up[1] = a1; c->up[2] = a2; norm3(c->up); }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setUp__Lcom_sonyericsson_scenic_math_Vector3_2(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c && a0) { getv(env, a0, c->up); norm3(c->up); }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_getPosition(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c) setv(env, a0, c->eye);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_getDirection(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c) setv(env, a0, c->dir);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_getUp(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    float s[3], u[3], f[3];
    if (c == NULL) return;
    cam_basis(c, s, u, f);
    setv(env, a0, u);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_getRight(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    float s[3], u[3], f[3];
    if (c == NULL) return;
    cam_basis(c, s, u, f);
    setv(env, a0, s);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setPerspectiveProjection__FFFFFF(JNIEnv *env, jobject thiz, jfloat near, jfloat far, jfloat left, jfloat right, jfloat bottom, jfloat top) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c == NULL) return;
    c->ortho = 0;
    c->n = near; c->f = far; c->l = left; c->r = right; c->baseB = bottom; c->baseT = top;
    cam_adjust(c);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setPerspectiveProjection__FFF(JNIEnv *env, jobject thiz, jfloat near, jfloat far, jfloat fov) {
    camera *c = handle(env, thiz, T_CAMERA);
    float top = near * tanf(fov * (float) M_PI / 360.0f), aspect;
    if (c == NULL) return;
    aspect = c->vw > 0 && c->vh > 0 ? (float) c->vw / c->vh : 1.0f;
    Java_com_sonyericsson_scenic_Camera_setPerspectiveProjection__FFFFFF(env, thiz, near, far, -top * aspect, top * aspect, -top, top);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setViewPort__IIII(JNIEnv *env, jobject thiz, jint a0, jint a1, jint a2, jint a3) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c == NULL) return;
    c->vx = a0; c->vy = a1; c->vw = a2; c->vh = a3;
    cam_adjust(c);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setViewPort__II(JNIEnv *env, jobject thiz, jint a0, jint a1) {
    Java_com_sonyericsson_scenic_Camera_setViewPort__IIII(env, thiz, 0, 0, a0, a1);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setSurfaceSize(JNIEnv *env, jobject thiz, jint a0, jint a1) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c) { c->sw = a0; c->sh = a1; }
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_setAutoAdjustAspect(JNIEnv *env, jobject thiz, jboolean a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    if (c) { c->autoaspect = a0 ? 1 : 0; cam_adjust(c); }
}

#define CAM_INT(name, expr) \
    JNIEXPORT jint JNICALL Java_com_sonyericsson_scenic_Camera_##name(JNIEnv *env, jobject thiz) { \
        camera *c = handle(env, thiz, T_CAMERA); return c ? (expr) : 0; }
#define CAM_FLOAT(name, expr) \
    JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_Camera_##name(JNIEnv *env, jobject thiz) { \
        camera *c = handle(env, thiz, T_CAMERA); return c ? (expr) : 0.0f; }
CAM_INT(getViewPortWidth, c->vw)
CAM_INT(getViewPortHeight, c->vh)
CAM_INT(getViewPortLeft, c->vx)
CAM_INT(getViewPortRight, c->vx + c->vw)
CAM_INT(getViewPortBottom, c->vy)
CAM_INT(getSurfaceWidth, c->sw ? c->sw : c->vw)
CAM_INT(getSurfaceHeight, c->sh ? c->sh : c->vh)
CAM_FLOAT(getAspectRatio, c->vh ? (float) c->vw / c->vh : 1.0f)
CAM_FLOAT(getProjectionLeft, c->l)
CAM_FLOAT(getProjectionRight, c->r)
CAM_FLOAT(getProjectionBottom, c->b)
CAM_FLOAT(getProjectionTop, c->t)
CAM_FLOAT(getProjectionNear, c->n)
CAM_FLOAT(getProjectionFar, c->f)

static void cam_view(camera *c, float *m) {
    float s[3], u[3], f[3];
    cam_basis(c, s, u, f);
    identity(m);
    m[0] = s[0]; m[4] = s[1]; m[8] = s[2];
    m[1] = u[0]; m[5] = u[1]; m[9] = u[2];
    m[2] = -f[0]; m[6] = -f[1]; m[10] = -f[2];
    m[12] = -dot3(s, c->eye);
    m[13] = -dot3(u, c->eye);
    m[14] = dot3(f, c->eye);
}

static void cam_projection(camera *c, float *m) {
    memset(m, 0, 16 * sizeof(float));
    m[0] = 2 * c->n / (c->r - c->l);
    m[5] = 2 * c->n / (c->t - c->b);
    m[8] = (c->r + c->l) / (c->r - c->l);
    m[9] = (c->t + c->b) / (c->t - c->b);
    m[10] = -(c->f + c->n) / (c->f - c->n);
    m[11] = -1;
    m[14] = -2 * c->f * c->n / (c->f - c->n);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_getViewMatrix(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    float m[16];
    if (c == NULL) return;
    cam_view(c, m);
    setm(env, a0, m);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_getProjectionMatrix(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    float m[16];
    if (c == NULL) return;
    cam_projection(c, m);
    setm(env, a0, m);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_Camera_getProjectionViewMatrix(JNIEnv *env, jobject thiz, jobject a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    float p[16], v[16];
    if (c == NULL) return;
    cam_projection(c, p);
    cam_view(c, v);
    mul4(p, v, p);
    setm(env, a0, p);
}

/* World size of px pixels across (or down) at the given depth beyond the near plane. */
static float cam_size(camera *c, float depth, float px, int vertical) {
    float extent = vertical ? c->t - c->b : c->r - c->l;
    int pixels = vertical ? c->vh : c->vw;
    if (pixels <= 0 || c->n == 0) return 0.0f;
    return px * extent / pixels * (c->ortho ? 1.0f : (c->n + depth) / c->n);
}

JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_Camera_calcWidthAtNearDepth(JNIEnv *env, jobject thiz, jfloat a0, jint a1) {
    camera *c = handle(env, thiz, T_CAMERA);
    return c ? cam_size(c, a0, (float) a1, 0) : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_Camera_calcHeightAtNearDepth(JNIEnv *env, jobject thiz, jfloat a0, jint a1) {
    camera *c = handle(env, thiz, T_CAMERA);
    return c ? cam_size(c, a0, (float) a1, 1) : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_Camera_calcPixelWidthAtNearDepth(JNIEnv *env, jobject thiz, jfloat a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    return c ? cam_size(c, a0, 1.0f, 0) : 0.0f;
}

JNIEXPORT jfloat JNICALL Java_com_sonyericsson_scenic_Camera_calcPixelHeightAtNearDepth(JNIEnv *env, jobject thiz, jfloat a0) {
    camera *c = handle(env, thiz, T_CAMERA);
    return c ? cam_size(c, a0, 1.0f, 1) : 0.0f;
}

JNIEXPORT jboolean JNICALL Java_com_sonyericsson_scenic_Camera_calculateHitRayScreen__FFLcom_sonyericsson_scenic_math_Ray_2(JNIEnv *env, jobject thiz, jfloat a0, jfloat a1, jobject a2) {
    camera *c = handle(env, thiz, T_CAMERA);
    ray *r = handle(env, a2, T_RAY);
    float x, y, p[3], s[3], u[3], f[3];
    int sw, sh, i;
    if (c == NULL || r == NULL) return JNI_FALSE;
    sw = c->sw ? c->sw : c->vw;
    sh = c->sh ? c->sh : c->vh;
    if (c->vw <= 0 || c->vh <= 0 || sh <= 0 || sw <= 0) return JNI_FALSE;
    /* Pixel (a0, a1) from the top left of the surface to a point on the near plane of the
     * viewport, whose origin (vx, vy) is its bottom left corner in GL terms. */
    x = c->l + (a0 - c->vx) / c->vw * (c->r - c->l);
    y = c->b + ((sh - a1) - c->vy) / c->vh * (c->t - c->b);
    cam_near_point(c, x, y, p);
    cam_basis(c, s, u, f);
    for (i = 0; i < 3; i++) {
        r->o[i] = c->eye[i] + p[i];
        r->d[i] = c->ortho ? f[i] : p[i];
    }
    norm3(r->d);
    return JNI_TRUE;
}

/* Frustum planes, normals pointing out of the frustum (DepthSorter inverts the near-plane normal to
 * get a depth axis growing away from the camera): 0 near, 1 far, 2 left, 3 right, 4 bottom, 5 top. */
static void side_plane(camera *c, plane *pl, float x0, float y0, float x1, float y1, const float *inside) {
    float a[3], b[3];
    cam_near_point(c, x0, y0, a);
    cam_near_point(c, x1, y1, b);
    cross3(a, b, pl->n);
    norm3(pl->n);
    if (dot3(pl->n, inside) > 0) { pl->n[0] = -pl->n[0]; pl->n[1] = -pl->n[1]; pl->n[2] = -pl->n[2]; }
    pl->d = dot3(pl->n, c->eye);
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_scenic_Camera_getFrustum(JNIEnv *env, jobject thiz) {
    camera *c = handle(env, thiz, T_CAMERA);
    frustum *fr = calloc(1, sizeof(frustum));
    float s[3], u[3], f[3], inside[3], p[3];
    int i;
    fr->tag = T_FRUSTUM;
    for (i = 0; i < 6; i++) fr->p[i].tag = T_PLANE;
    if (c != NULL) {
        cam_basis(c, s, u, f);
        for (i = 0; i < 3; i++) { fr->p[0].n[i] = -f[i]; p[i] = c->eye[i] + f[i] * c->n; }
        fr->p[0].d = dot3(fr->p[0].n, p);
        for (i = 0; i < 3; i++) { fr->p[1].n[i] = f[i]; p[i] = c->eye[i] + f[i] * c->f; }
        fr->p[1].d = dot3(fr->p[1].n, p);
        cam_near_point(c, 0.5f * (c->l + c->r), 0.5f * (c->b + c->t), inside);
        side_plane(c, &fr->p[2], c->l, c->b, c->l, c->t, inside);
        side_plane(c, &fr->p[3], c->r, c->b, c->r, c->t, inside);
        side_plane(c, &fr->p[4], c->l, c->b, c->r, c->b, inside);
        side_plane(c, &fr->p[5], c->l, c->t, c->r, c->t, inside);
        cam_near_point(c, c->r, c->t, fr->ntr);
        for (i = 0; i < 3; i++) fr->ntr[i] += c->eye[i];
    }
    return wrap(env, "com/sonyericsson/scenic/math/Frustum", fr);
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Frustum__1getPlane(JNIEnv *env, jobject thiz, jint a0, jobject a1) {
    frustum *fr = handle(env, thiz, T_FRUSTUM);
    plane *p = handle(env, a1, T_PLANE);
    if (fr && p && a0 >= 0 && a0 < 6) *p = fr->p[a0];
}

/* Frustum against a box (the tile tree asks it whether a tile's world bounds are on screen): Outside
 * (0) when the whole box lies beyond one plane, Inside (2) when it lies within all six, else
 * Intersects (1). A point x is beyond a plane when n.x > d, the normals pointing out. */
JNIEXPORT jint JNICALL Java_com_sonyericsson_scenic_math_Frustum_intersectsWith__Lcom_sonyericsson_scenic_math_BoundingVolume_2(JNIEnv *env, jobject thiz, jobject a0) {
    frustum *fr = handle(env, thiz, T_FRUSTUM);
    box *b = handle(env, a0, T_BOX);
    int i, k, result = 2;
    if (fr == NULL || b == NULL || b->empty) return 0;
    for (i = 0; i < 6; i++) {
        float lo[3], hi[3];
        for (k = 0; k < 3; k++) {
            lo[k] = fr->p[i].n[k] > 0 ? b->min[k] : b->max[k];
            hi[k] = fr->p[i].n[k] > 0 ? b->max[k] : b->min[k];
        }
        if (dot3(fr->p[i].n, lo) > fr->p[i].d) return 0;
        if (dot3(fr->p[i].n, hi) > fr->p[i].d) result = 1;
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_sonyericsson_scenic_math_Frustum__1getNearTopRight(JNIEnv *env, jobject thiz, jobject a0) {
    frustum *fr = handle(env, thiz, T_FRUSTUM);
    if (fr) setv(env, a0, fr->ntr);
}
