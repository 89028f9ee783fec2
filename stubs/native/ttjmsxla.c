/*
 * ttjmsxla.c - a stand-in for the ZensaVik database's native XLA library (libttjmsxla),
 * keeping a plain file-backed change log instead of a database.
 *
 * A "database" is a path prefix named by the connection string (DataStore=, else DSN=):
 *   <path>.log            the committed update records, one after another, each exactly as
 *                         delivered (72-byte update descriptor + data; int32 total length at 4)
 *   <path>.<bookmark>.bm  decimal log offset up to which that bookmark is acknowledged
 * TargetDataStoreImpl appends records to the log; XlaSubscriber reads them after its bookmark
 * and hands them to Java in batches. There are no tables and no rows, only the log: table
 * metadata is rebuilt from the CREATE TABLE / ADD COLUMNS / DROP COLUMNS records in it.
 *
 * JNI entry points of com.zensavik.dataserver.jmsxla: XlaSubscriber, TargetDataStoreImpl,
 * ReferenceWatcher, XlaColDescSet and XlaTblDesc. Errors throw javax.jms.JMSException.
 * C99, libc + pthreads + JNI only; multi-byte values are in native byte order.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* Must equal com.zensavik.dataserver.jmsxla.fulldotprodver in release.properties. */
#define FULL_DOT_PROD_VER "1.0.0"

#define UPD_DESC_SIZE   72      /* ttXlaUpdateDesc_t */
#define TBL_DESC_SIZE   232     /* ttXlaTblDesc_t */
#define COL_DESC_SIZE   72      /* ttXlaColDesc_t */
#define REC_LEN         4       /* update descriptor: int32 total length */
#define REC_TYPE        8       /* uint16 record type */
#define REC_FLAGS       10      /* uint16 flags, 0x1 = commit */
#define REC_TABLE       24      /* uint64 system table ID */
#define REC_LOGFILE     48      /* LSN: uint64 log file number */
#define REC_LOGOFFSET   56      /* LSN: uint64 offset in the log */
#define TBL_NCOLS       88      /* table descriptor: int32 column count */
#define COL_NAME        8       /* column descriptor: NUL-terminated name in at most */
#define COL_NAME_MAX    40      /*   40 bytes (the data type follows at 48) */
#define T_CREATE_TABLE  1
#define T_DROP_TABLE    2
#define T_ADD_COLUMNS   5
#define T_DROP_COLUMNS  6
#define CLIENT_ACKNOWLEDGE 2    /* javax.jms.Session.CLIENT_ACKNOWLEDGE */
#define DEFAULT_PREFETCH 5
#define DEFAULT_CHARSET "ZENSAVIK8"
#define BLOCK_HDR       16      /* delivered block: int record count, padding, then the records */
#define MAX_TDS         1024    /* open TargetDataStore handles */

#define JNI_NAME(cls, m) Java_com_zensavik_dataserver_jmsxla_##cls##_##m

/* ------------------------------------------------------------------------- helpers */

static uint16_t rd16(const unsigned char *p) { uint16_t v; memcpy(&v, p, 2); return v; }
static int32_t  rd32(const unsigned char *p) { int32_t v;  memcpy(&v, p, 4); return v; }
static uint64_t rd64(const unsigned char *p) { uint64_t v; memcpy(&v, p, 8); return v; }
static void wr32(unsigned char *p, int32_t v)  { memcpy(p, &v, 4); }
static void wr64(unsigned char *p, uint64_t v) { memcpy(p, &v, 8); }

/* Throws a JMSException; call only with no exception pending. */
static void throw_jms(JNIEnv *env, const char *fmt, ...)
{
    char msg[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass c = (*env)->FindClass(env, "javax/jms/JMSException");
    if (c == NULL) return;                    /* NoClassDefFoundError is pending */
    (*env)->ThrowNew(env, c, msg);
    (*env)->DeleteLocalRef(env, c);
}

/* Grows *buf to hold at least need bytes; 0, or -1 when out of memory. */
static int grow(unsigned char **buf, size_t *cap, size_t need)
{
    if (need <= *cap) return 0;
    size_t n = *cap ? *cap : 1024;
    while (n < need) n *= 2;
    unsigned char *p = realloc(*buf, n);
    if (p == NULL) return -1;
    *buf = p;
    *cap = n;
    return 0;
}

/* Reads exactly n bytes at off; 0, or -1 (error or end of file, errno set). */
static int pread_full(int fd, void *buf, size_t n, off_t off)
{
    for (size_t done = 0; done < n;) {
        ssize_t r = pread(fd, (char *)buf + done, n - done, off + (off_t)done);
        if (r < 0 && errno == EINTR) continue;
        if (r == 0) errno = EIO;
        if (r <= 0) return -1;
        done += (size_t)r;
    }
    return 0;
}

static int64_t file_size(const char *path)
{
    struct stat sb;
    return stat(path, &sb) == 0 ? (int64_t)sb.st_size : -1;
}

/* ------------------------------------------------------------------------- database files */

static void trim(const char **b, const char **e)
{
    while (*b < *e && isspace((unsigned char)**b)) (*b)++;
    while (*e > *b && isspace((unsigned char)(*e)[-1])) (*e)--;
}

/* Copies the trimmed value of attribute `name` (case-insensitive) of a ";"-separated
 * "name=value" string into out: 1 found (non-empty), 0 absent, -1 too long for out. */
static int conn_attr(const char *cs, const char *name, char *out, size_t n)
{
    for (const char *p = cs; *p;) {
        const char *end = p + strcspn(p, ";"), *eq = memchr(p, '=', (size_t)(end - p));
        if (eq != NULL) {
            const char *nb = p, *ne = eq, *vb = eq + 1, *ve = end;
            trim(&nb, &ne);
            trim(&vb, &ve);
            if ((size_t)(ne - nb) == strlen(name) && strncasecmp(nb, name, strlen(name)) == 0 && ve > vb) {
                if ((size_t)(ve - vb) >= n) return -1;
                memcpy(out, vb, (size_t)(ve - vb));
                out[ve - vb] = '\0';
                return 1;
            }
        }
        p = *end ? end + 1 : end;
    }
    return 0;
}

/* Database path (DataStore=, else DSN=, else the whole string if it has no '=') and character
 * set (DatabaseCharacterSet=, default ZENSAVIK8). 0, or -1 if there is no usable path. */
static int parse_conn(const char *cs, char *path, size_t n, char *charset, size_t cn)
{
    int r = conn_attr(cs, "DataStore", path, n);
    if (r == 0) r = conn_attr(cs, "DSN", path, n);
    if (r == 0 && strchr(cs, '=') == NULL) {
        const char *b = cs, *e = cs + strlen(cs);
        trim(&b, &e);
        if (e > b && (size_t)(e - b) < n) {
            memcpy(path, b, (size_t)(e - b));
            path[e - b] = '\0';
            r = 1;
        }
    }
    if (r != 1) return -1;
    if (conn_attr(cs, "DatabaseCharacterSet", charset, cn) != 1) snprintf(charset, cn, "%s", DEFAULT_CHARSET);
    return 0;
}

/* Names <path>.log in logpath and creates it if missing. 0 or an errno. */
static int open_db(const char *path, char *logpath, size_t n)
{
    if ((size_t)snprintf(logpath, n, "%s.log", path) >= n) return ENAMETOOLONG;
    int fd = open(logpath, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0644);
    if (fd < 0) return errno;
    close(fd);
    return 0;
}

/* Bookmark file: the acknowledged log offset as decimal text. 0, or -1 if missing. */
static int read_bookmark(const char *bmpath, int64_t *pos)
{
    FILE *f = fopen(bmpath, "r");
    long long v = 0;
    if (f == NULL) return -1;
    if (fscanf(f, "%lld", &v) != 1 || v < 0) v = 0;
    fclose(f);
    *pos = v;
    return 0;
}

/* Replaces the bookmark file (written aside, then renamed). 0, or -1 with errno set. */
static int write_bookmark(const char *bmpath, int64_t pos)
{
    char tmp[PATH_MAX + 8];
    snprintf(tmp, sizeof tmp, "%s.tmp", bmpath);
    FILE *f = fopen(tmp, "w");
    if (f == NULL) return -1;
    int ok = fprintf(f, "%lld", (long long)pos) > 0;
    if (fclose(f) == 0 && ok && rename(tmp, bmpath) == 0) return 0;
    int e = errno;
    unlink(tmp);
    errno = e;
    return -1;
}

/* Reads up to max complete records at pos into one malloc'd block: BLOCK_HDR bytes (the count
 * as an int), then the records, each with its LSN set (logFile 0, logOffset = its offset).
 * Returns the record count (0: none yet) with *blk and *bytes (the records' total length),
 * or -1 on an I/O error (errno set). */
static int fetch_batch(const char *logpath, int64_t pos, int max, unsigned char **blk, size_t *bytes)
{
    struct stat sb;
    int n = 0, fd = open(logpath, O_RDONLY | O_CLOEXEC);
    int64_t end = pos;
    *blk = NULL;
    *bytes = 0;
    if (fd < 0) return -1;
    flock(fd, LOCK_SH);                       /* commits append under LOCK_EX */
    if (fstat(fd, &sb) != 0) n = -1;
    while (n >= 0 && n < max && end + UPD_DESC_SIZE <= (int64_t)sb.st_size) {
        unsigned char h[8];
        if (pread_full(fd, h, sizeof h, end) != 0 || h[0] != 'U') break;
        int32_t len = rd32(h + REC_LEN);
        if (len < UPD_DESC_SIZE || end + len > (int64_t)sb.st_size) break;   /* not all there yet */
        end += len;
        n++;
    }
    if (n > 0) {
        size_t total = (size_t)(end - pos);
        unsigned char *b = malloc(BLOCK_HDR + total), *p;
        if (b == NULL) errno = ENOMEM;
        if (b == NULL || pread_full(fd, b + BLOCK_HDR, total, pos) != 0) {
            free(b);
            n = -1;
        } else {
            memset(b, 0, BLOCK_HDR);
            memcpy(b, &n, sizeof n);
            p = b + BLOCK_HDR;
            for (int i = 0; i < n; p += rd32(p + REC_LEN), i++) {
                wr64(p + REC_LOGFILE, 0);
                wr64(p + REC_LOGOFFSET, (uint64_t)pos + (uint64_t)(p - b - BLOCK_HDR));
            }
            *blk = b;
            *bytes = total;
        }
    }
    int e = errno;
    flock(fd, LOCK_UN);
    close(fd);
    errno = e;
    return n;
}

/* Rebuilds the metadata of table `id` as the log defines it before record `rec` (the whole log
 * when rec is not a log record): the latest CREATE TABLE, with ADD COLUMNS appended and DROP
 * COLUMNS removed (by name, ignoring case); a DROP TABLE forgets it. Returns 1 with *out
 * (malloc'd table descriptor + column descriptors, *outlen bytes), 0 for an unknown table,
 * -1 on an I/O error. */
static int build_metadata(const char *logpath, uint64_t id, const unsigned char *rec,
                          unsigned char **out, size_t *outlen)
{
    unsigned char head[UPD_DESC_SIZE], *md = NULL, *r = NULL;
    size_t mdcap = 0, rcap = 0, ncols = 0;
    int found = 0, failed = 0, fd = open(logpath, O_RDONLY | O_CLOEXEC);
    struct stat sb;
    if (fd < 0) return -1;
    if (fstat(fd, &sb) != 0) { close(fd); return -1; }
    int64_t limit = sb.st_size, at = (int64_t)rd64(rec + REC_LOGOFFSET);
    /* a delivered record equals its copy in the log except for the LSN */
    if (at >= 0 && at + UPD_DESC_SIZE <= limit && pread_full(fd, head, UPD_DESC_SIZE, at) == 0
        && memcmp(head, rec, REC_LOGFILE) == 0)
        limit = at;

    for (int64_t off = 0; off + UPD_DESC_SIZE <= limit;) {
        if (pread_full(fd, head, UPD_DESC_SIZE, off) != 0) break;
        int32_t len = rd32(head + REC_LEN);
        int type = rd16(head + REC_TYPE);
        if (head[0] != 'U' || len < UPD_DESC_SIZE || off + len > limit) break;
        off += len;
        if (rd64(head + REC_TABLE) != id || (type != T_CREATE_TABLE && type != T_DROP_TABLE
                                             && type != T_ADD_COLUMNS && type != T_DROP_COLUMNS))
            continue;
        if (grow(&r, &rcap, (size_t)len) != 0 || pread_full(fd, r, (size_t)len, off - len) != 0) {
            failed = 1;
            break;
        }
        const unsigned char *data = r + UPD_DESC_SIZE, *cols = data + 4;
        size_t dlen = (size_t)len - UPD_DESC_SIZE, cnt;
        if (type == T_DROP_TABLE) {
            found = 0;
        } else if (type == T_CREATE_TABLE && dlen >= TBL_DESC_SIZE) {
            int32_t n = rd32(data + TBL_NCOLS);
            size_t have = (dlen - TBL_DESC_SIZE) / COL_DESC_SIZE;
            ncols = n < 0 ? 0 : (size_t)n > have ? have : (size_t)n;
            if (grow(&md, &mdcap, TBL_DESC_SIZE + ncols * COL_DESC_SIZE) != 0) { failed = 1; break; }
            memcpy(md, data, TBL_DESC_SIZE + ncols * COL_DESC_SIZE);
            found = 1;
        } else if (found && dlen >= 4) {
            int32_t n = rd32(data);
            size_t have = (dlen - 4) / COL_DESC_SIZE;
            cnt = n < 0 ? 0 : (size_t)n > have ? have : (size_t)n;
            if (type == T_ADD_COLUMNS) {
                if (grow(&md, &mdcap, TBL_DESC_SIZE + (ncols + cnt) * COL_DESC_SIZE) != 0) { failed = 1; break; }
                memcpy(md + TBL_DESC_SIZE + ncols * COL_DESC_SIZE, cols, cnt * COL_DESC_SIZE);
                ncols += cnt;
            } else {
                for (size_t j = 0; j < cnt; j++) {
                    const char *name = (const char *)cols + j * COL_DESC_SIZE + COL_NAME;
                    for (size_t k = 0; k < ncols;) {
                        unsigned char *c = md + TBL_DESC_SIZE + k * COL_DESC_SIZE;
                        if (strncasecmp((const char *)c + COL_NAME, name, COL_NAME_MAX) != 0) { k++; continue; }
                        memmove(c, c + COL_DESC_SIZE, (ncols - k - 1) * COL_DESC_SIZE);
                        ncols--;
                    }
                }
            }
        }
    }
    int e = errno;
    close(fd);
    free(r);
    if (failed || !found) {
        free(md);
        errno = e;
        return failed ? -1 : 0;
    }
    wr32(md + TBL_NCOLS, (int32_t)ncols);
    *out = md;
    *outlen = TBL_DESC_SIZE + ncols * COL_DESC_SIZE;
    return 1;
}

/* ------------------------------------------------------------------------- conversions */

/* Oracle NUMBER (a length byte, then that many bytes) as plain decimal text. 0 or -1. */
static int oranum_to_string(const unsigned char *p, char *out, size_t n)
{
    const unsigned char *b = p + 1;
    int len = p[0], d[21];
    if (len < 1) return -1;
    if (len == 1 && b[0] == 0x80) { snprintf(out, n, "0"); return 0; }
    int neg = !(b[0] & 0x80), nd = len - 1;
    int e = (neg ? (~b[0] & 0x7F) : (b[0] & 0x7F)) - 65;
    if (neg && nd > 0 && b[nd] == 102) nd--;  /* a negative number's terminator */
    if (nd > 21) return -1;
    for (int i = 0; i < nd; i++) {
        d[i] = neg ? 101 - b[1 + i] : b[1 + i] - 1;
        if (d[i] < 0 || d[i] > 99) return -1;
    }
    /* base-100 digit i weighs 100^(e - i): write weights hi..lo as decimal pairs */
    char digits[2 * (63 + 86) + 2];
    int hi = e > 0 ? e : 0, lo = e - nd + 1 < 0 ? e - nd + 1 : 0, k = 0, point = 0;
    for (int w = hi; w >= lo; w--) {
        int v = (w <= e && e - w < nd) ? d[e - w] : 0;
        digits[k++] = (char)('0' + v / 10);
        digits[k++] = (char)('0' + v % 10);
        if (w == 0) point = k;                /* the decimal point follows weight 0 */
    }
    int s = 0, t = k, zero = 1;
    while (s < point - 1 && digits[s] == '0') s++;   /* keep one digit before the point */
    while (t > point && digits[t - 1] == '0') t--;
    for (int i = s; i < t; i++) zero &= digits[i] == '0';
    if ((size_t)(t - s) + 3 > n) return -1;
    char *o = out;
    if (neg && !zero) *o++ = '-';
    memcpy(o, digits + s, (size_t)(point - s));
    o += point - s;
    if (t > point) {
        *o++ = '.';
        memcpy(o, digits + point, (size_t)(t - point));
        o += t - point;
    }
    *o = '\0';
    return 0;
}

/* Oracle DATE (7 bytes: century+100, year+100, month, day, hour+1, minute+1, second+1) or
 * TIMESTAMP (the DATE, then big-endian nanoseconds) into year, month, day, h, m, s, nanos. */
static void ora_timestamp(const unsigned char *b, int with_nanos, jint ts[7])
{
    ts[0] = (b[0] - 100) * 100 + (b[1] - 100);
    ts[1] = b[2];
    ts[2] = b[3];
    ts[3] = b[4] - 1;
    ts[4] = b[5] - 1;
    ts[5] = b[6] - 1;
    ts[6] = with_nanos ? (jint)((uint32_t)b[7] << 24 | (uint32_t)b[8] << 16 | (uint32_t)b[9] << 8 | b[10]) : 0;
}

/* ------------------------------------------------------------------------- XlaSubscriber */

static struct {
    jfieldID connStr, bookmark, xlaPrefetch, ackMode, charset, nativeBuf;
    jmethodID onXlaUpdate, allocateDirect, mdInit;
    jclass byteBuffer, metadata;              /* global refs */
} ids;

/* Native state of one subscriber, carried by its nativeBuf. It is never freed, so a late call
 * cannot touch freed memory, and the paths stay valid after close. */
typedef struct {
    pthread_mutex_t lock;                     /* guards pos and the flags */
    char logpath[PATH_MAX], bmpath[PATH_MAX];
    int64_t pos;                              /* read position in the log */
    int prefetch, ackMode;
    int started, exitFlag, closed, busy;      /* busy: a batch is out with Java */
} sub_state;

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, initIDs)(JNIEnv *env, jclass cls)
{
#define NEED(x) if ((x) == NULL) return
    jclass c;
    NEED(ids.connStr = (*env)->GetFieldID(env, cls, "connStr", "Ljava/lang/String;"));
    NEED(ids.bookmark = (*env)->GetFieldID(env, cls, "bookmark", "Ljava/lang/String;"));
    NEED(ids.xlaPrefetch = (*env)->GetFieldID(env, cls, "xlaPrefetch", "I"));
    NEED(ids.ackMode = (*env)->GetFieldID(env, cls, "ackMode", "I"));
    NEED(ids.charset = (*env)->GetFieldID(env, cls, "databaseCharacterSet", "Ljava/lang/String;"));
    NEED(ids.nativeBuf = (*env)->GetFieldID(env, cls, "nativeBuf", "Ljava/nio/ByteBuffer;"));
    NEED(ids.onXlaUpdate = (*env)->GetMethodID(env, cls, "onXlaUpdate", "([Ljava/nio/ByteBuffer;JZ)I"));
    NEED(c = (*env)->FindClass(env, "java/nio/ByteBuffer"));
    NEED(ids.byteBuffer = (*env)->NewGlobalRef(env, c));
    (*env)->DeleteLocalRef(env, c);
    NEED(ids.allocateDirect = (*env)->GetStaticMethodID(env, ids.byteBuffer, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"));
    NEED(c = (*env)->FindClass(env, "com/zensavik/dataserver/jmsxla/XlaMetadata"));
    NEED(ids.metadata = (*env)->NewGlobalRef(env, c));
    (*env)->DeleteLocalRef(env, c);
    NEED(ids.mdInit = (*env)->GetMethodID(env, ids.metadata, "<init>", "(Ljava/nio/ByteBuffer;)V"));
#undef NEED
}

JNIEXPORT jint JNICALL JNI_NAME(XlaSubscriber, ttXlaUpdateDescSize)(JNIEnv *env, jclass cls) { return UPD_DESC_SIZE; }
JNIEXPORT jint JNICALL JNI_NAME(XlaSubscriber, ttXlaTblDescSize)(JNIEnv *env, jclass cls) { return TBL_DESC_SIZE; }
JNIEXPORT jint JNICALL JNI_NAME(XlaSubscriber, ttXlaColDescSize)(JNIEnv *env, jclass cls) { return COL_DESC_SIZE; }

JNIEXPORT jstring JNICALL JNI_NAME(XlaSubscriber, getFullDotProdVer)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, FULL_DOT_PROD_VER);
}

static sub_state *get_state(JNIEnv *env, jobject self)
{
    jobject bb = (*env)->GetObjectField(env, self, ids.nativeBuf);
    if (bb == NULL) return NULL;
    sub_state *st = (*env)->GetDirectBufferAddress(env, bb);
    (*env)->DeleteLocalRef(env, bb);
    return st;
}

JNIEXPORT jobject JNICALL JNI_NAME(XlaSubscriber, initBuffer)(JNIEnv *env, jobject self)
{
    jstring jcs = (*env)->GetObjectField(env, self, ids.connStr);
    jstring jbm = (*env)->GetObjectField(env, self, ids.bookmark);
    if (jcs == NULL || jbm == NULL) {
        throw_jms(env, "A connection string and a bookmark are required");
        return NULL;
    }
    const char *cs = (*env)->GetStringUTFChars(env, jcs, NULL);
    const char *bm = (*env)->GetStringUTFChars(env, jbm, NULL);
    sub_state *st = calloc(1, sizeof *st);
    jobject result = NULL;
    jstring jset = NULL;
    char path[PATH_MAX], charset[128];
    int err;
    if (st == NULL || cs == NULL || bm == NULL) {
        if (!(*env)->ExceptionCheck(env)) throw_jms(env, "Out of memory");
    } else if (parse_conn(cs, path, sizeof path, charset, sizeof charset) != 0) {
        throw_jms(env, "Connection string \"%s\" names no database (DataStore= or DSN=)", cs);
    } else if ((err = open_db(path, st->logpath, sizeof st->logpath)) != 0) {
        throw_jms(env, "Cannot open database %s: %s", path, strerror(err));
    } else if ((size_t)snprintf(st->bmpath, sizeof st->bmpath, "%s.%s.bm", path, bm) >= sizeof st->bmpath) {
        throw_jms(env, "Bookmark name %s is too long", bm);
    } else if (read_bookmark(st->bmpath, &st->pos) != 0        /* new: starts at the end of the log */
               && ((st->pos = file_size(st->logpath)) < 0 || write_bookmark(st->bmpath, st->pos) != 0)) {
        throw_jms(env, "Cannot create bookmark %s: %s", st->bmpath, strerror(errno));
    } else if ((jset = (*env)->NewStringUTF(env, charset)) != NULL) {
        jint pf = (*env)->GetIntField(env, self, ids.xlaPrefetch);
        st->prefetch = pf > 0 ? pf : DEFAULT_PREFETCH;
        st->ackMode = (*env)->GetIntField(env, self, ids.ackMode);
        (*env)->SetObjectField(env, self, ids.charset, jset);
        pthread_mutex_init(&st->lock, NULL);
        result = (*env)->NewDirectByteBuffer(env, st, (jlong)sizeof *st);
    }
    if (cs != NULL) (*env)->ReleaseStringUTFChars(env, jcs, cs);
    if (bm != NULL) (*env)->ReleaseStringUTFChars(env, jbm, bm);
    if (result == NULL) free(st);
    return result;
}

/* The state, locked, or NULL; the caller unlocks it. */
static sub_state *lock_state(JNIEnv *env, jobject self)
{
    sub_state *st = get_state(env, self);
    if (st != NULL) pthread_mutex_lock(&st->lock);
    return st;
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, doStart)(JNIEnv *env, jobject self)
{
    sub_state *st = lock_state(env, self);
    if (st == NULL) return;
    if (!st->closed) st->started = 1;
    pthread_mutex_unlock(&st->lock);
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, doStop)(JNIEnv *env, jobject self)
{
    sub_state *st = lock_state(env, self);
    if (st == NULL) return;
    st->started = 0;
    pthread_mutex_unlock(&st->lock);
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, doExit)(JNIEnv *env, jobject self, jobject thread)
{
    sub_state *st = lock_state(env, self);    /* the waiting thread is not joined */
    if (st == NULL) return;
    st->exitFlag = 1;
    pthread_mutex_unlock(&st->lock);
}

/* Fetches one batch and hands it to onXlaUpdate, holding no mutex meanwhile. Returns 1 delivered,
 * 0 nothing to deliver, -1 refused by Java (block freed, position kept), -2 exception pending. */
static int deliver(JNIEnv *env, jobject self, sub_state *st, jboolean waitForOnMessage)
{
    pthread_mutex_lock(&st->lock);
    int go = st->started && !st->closed && !st->busy, max = st->prefetch;
    int64_t pos = st->pos;
    st->busy |= go;
    pthread_mutex_unlock(&st->lock);
    if (!go) return 0;

    unsigned char *blk;
    size_t bytes;
    int n = fetch_batch(st->logpath, pos, max, &blk, &bytes), r = 0, moved = 0, bmerr = 0;
    if (n < 0) {
        throw_jms(env, "Cannot read the change log %s: %s", st->logpath, strerror(errno));
        r = -2;
    } else if (n > 0) {
        jobjectArray arr = (*env)->NewObjectArray(env, n, ids.byteBuffer, NULL);
        unsigned char *p = blk + BLOCK_HDR;
        for (int i = 0; arr != NULL && i < n; p += rd32(p + REC_LEN), i++) {
            jobject bb = (*env)->NewDirectByteBuffer(env, p, rd32(p + REC_LEN));
            if (bb == NULL) {
                (*env)->DeleteLocalRef(env, arr);
                arr = NULL;
                break;
            }
            (*env)->SetObjectArrayElement(env, arr, i, bb);
            (*env)->DeleteLocalRef(env, bb);
        }
        jint res = -1;
        if (arr != NULL) {
            res = (*env)->CallIntMethod(env, self, ids.onXlaUpdate, arr, (jlong)(intptr_t)blk, waitForOnMessage);
            (*env)->DeleteLocalRef(env, arr);
        }
        if (arr != NULL && (*env)->ExceptionCheck(env)) {
            r = -2;                           /* Java owns the block: count it delivered */
            moved = 1;
        } else if (arr == NULL || res == -1) {
            free(blk);
            r = arr == NULL ? -2 : -1;
        } else {
            r = 1;                            /* Java frees it through ReferenceWatcher.freeBuffer */
            moved = 1;
        }
    }
    pthread_mutex_lock(&st->lock);
    st->busy = 0;
    if (moved) {
        st->pos = pos + (int64_t)bytes;
        if (st->ackMode != CLIENT_ACKNOWLEDGE && !st->closed && write_bookmark(st->bmpath, st->pos) != 0)
            bmerr = errno;
    }
    pthread_mutex_unlock(&st->lock);
    if (bmerr != 0 && r == 1) {
        throw_jms(env, "Cannot store bookmark %s: %s", st->bmpath, strerror(bmerr));
        r = -2;
    }
    return r;
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, doGetXlaUpdates)(JNIEnv *env, jobject self, jlong updateId)
{
    sub_state *st = get_state(env, self);
    if (st != NULL) deliver(env, self, st, JNI_FALSE);
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, waitAndProcessEvents)(JNIEnv *env, jobject self)
{
    sub_state *st = lock_state(env, self);
    if (st == NULL) return;
    st->exitFlag = 0;
    pthread_mutex_unlock(&st->lock);
    for (;;) {
        pthread_mutex_lock(&st->lock);
        int stop = st->exitFlag || st->closed;
        pthread_mutex_unlock(&st->lock);
        if (stop) return;
        int r = deliver(env, self, st, JNI_TRUE);
        if (r < 0) return;
        if (r == 0) nanosleep(&(struct timespec){ 0, 10 * 1000 * 1000 }, NULL);
    }
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, doClose)(JNIEnv *env, jobject self, jboolean del)
{
    sub_state *st = lock_state(env, self);
    if (st == NULL) return;
    if (!st->closed && del) unlink(st->bmpath);
    st->closed = 1;
    st->started = 0;
    pthread_mutex_unlock(&st->lock);
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, doAcknowledge)(JNIEnv *env, jobject self, jobject record)
{
    sub_state *st = get_state(env, self);
    unsigned char *p = record ? (*env)->GetDirectBufferAddress(env, record) : NULL;
    int err = 0;
    if (st == NULL) return;
    if (p == NULL || (*env)->GetDirectBufferCapacity(env, record) < UPD_DESC_SIZE) {
        throw_jms(env, "Acknowledge needs a delivered XLA record");
        return;
    }
    int64_t end = (int64_t)rd64(p + REC_LOGOFFSET) + rd32(p + REC_LEN);
    pthread_mutex_lock(&st->lock);
    if (!st->closed && write_bookmark(st->bmpath, end) != 0) err = errno;
    pthread_mutex_unlock(&st->lock);
    if (err != 0) throw_jms(env, "Cannot store bookmark %s: %s", st->bmpath, strerror(err));
}

JNIEXPORT jobject JNICALL JNI_NAME(XlaSubscriber, getMetadata)(JNIEnv *env, jobject self, jobject record)
{
    sub_state *st = get_state(env, self);
    unsigned char *rec = record ? (*env)->GetDirectBufferAddress(env, record) : NULL, *md;
    size_t mdlen;
    if (st == NULL || rec == NULL || (*env)->GetDirectBufferCapacity(env, record) < UPD_DESC_SIZE) {
        throw_jms(env, st ? "getMetadata needs a direct buffer holding an XLA record" : "XLA subscriber has no native state");
        return NULL;
    }
    uint64_t id = rd64(rec + REC_TABLE);
    int r = build_metadata(st->logpath, id, rec, &md, &mdlen);
    if (r < 0) throw_jms(env, "Cannot read the change log %s: %s", st->logpath, strerror(errno));
    if (r == 0) throw_jms(env, "No metadata for table ID %llu", (unsigned long long)id);
    if (r <= 0) return NULL;
    jobject bb = (*env)->CallStaticObjectMethod(env, ids.byteBuffer, ids.allocateDirect, (jint)mdlen);
    void *dst = (*env)->ExceptionCheck(env) ? NULL : (*env)->GetDirectBufferAddress(env, bb);
    jobject result = NULL;
    if (dst != NULL) {
        memcpy(dst, md, mdlen);
        result = (*env)->NewObject(env, ids.metadata, ids.mdInit, bb);
    }
    free(md);
    if (bb != NULL) (*env)->DeleteLocalRef(env, bb);
    return result;
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, doTableUnsubscribe)(JNIEnv *env, jobject self, jstring table)
{
    /* every table reaches every bookmark: nothing to do */
}

JNIEXPORT jstring JNICALL JNI_NAME(XlaSubscriber, convertNumberToString)(JNIEnv *env, jobject self, jobject bb)
{
    unsigned char *p = bb ? (*env)->GetDirectBufferAddress(env, bb) : NULL;
    char out[400];
    if (p == NULL) {
        throw_jms(env, "convertNumberToString needs a direct buffer");
        return NULL;
    }
    jlong cap = (*env)->GetDirectBufferCapacity(env, bb);
    if (cap < 1 || cap < 1 + p[0] || oranum_to_string(p, out, sizeof out) != 0) {
        throw_jms(env, "Invalid Oracle NUMBER");
        return NULL;
    }
    return (*env)->NewStringUTF(env, out);
}

static void convert_timestamp(JNIEnv *env, jobject bb, jintArray ts, int with_nanos)
{
    int need = with_nanos ? 11 : 7;
    unsigned char *p = bb ? (*env)->GetDirectBufferAddress(env, bb) : NULL;
    jint v[7];
    if (p == NULL || (*env)->GetDirectBufferCapacity(env, bb) < need || ts == NULL || (*env)->GetArrayLength(env, ts) < 7) {
        throw_jms(env, "Oracle %s conversion needs a direct buffer of %d bytes and an int[7]",
                  with_nanos ? "TIMESTAMP" : "DATE", need);
        return;
    }
    ora_timestamp(p, with_nanos, v);
    (*env)->SetIntArrayRegion(env, ts, 0, 7, v);
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, ttXlaOraDateToODBCTimeStamp)(JNIEnv *env, jclass cls, jobject bb, jintArray ts)
{
    convert_timestamp(env, bb, ts, 0);
}

JNIEXPORT void JNICALL JNI_NAME(XlaSubscriber, ttXlaOraTimeStampToODBCTimeStamp)(JNIEnv *env, jclass cls, jobject bb, jintArray ts)
{
    convert_timestamp(env, bb, ts, 1);
}

JNIEXPORT jstring JNICALL JNI_NAME(XlaSubscriber, ttXlaRowIdToString)(JNIEnv *env, jclass cls, jbyteArray rowid)
{
    jsize n = rowid ? (*env)->GetArrayLength(env, rowid) : 0;
    unsigned char *b = malloc((size_t)n + 1);
    char *hex = malloc(2 * (size_t)n + 1);
    jstring s = NULL;
    if (rowid == NULL || b == NULL || hex == NULL) {
        throw_jms(env, rowid ? "Out of memory" : "ROWID is null");
    } else {
        (*env)->GetByteArrayRegion(env, rowid, 0, n, (jbyte *)b);
        for (jsize i = 0; i < n; i++) snprintf(hex + 2 * i, 3, "%02X", b[i]);
        hex[2 * n] = '\0';
        s = (*env)->NewStringUTF(env, hex);
    }
    free(b);
    free(hex);
    return s;
}

/* A block delivered through onXlaUpdate, released once Java has collected its buffers. */
JNIEXPORT void JNICALL JNI_NAME(ReferenceWatcher, freeBuffer)(JNIEnv *env, jclass cls, jint n, jlong ptr)
{
    free((void *)(intptr_t)ptr);
}

/* getMetadata allocates nothing natively: the descriptors live in a Java direct buffer. */
JNIEXPORT void JNICALL JNI_NAME(XlaColDescSet, free)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL JNI_NAME(XlaTblDesc, free)(JNIEnv *env, jobject self) {}

/* ------------------------------------------------------------------------- TargetDataStoreImpl */

/* An open target: its log and its pending (uncommitted) records. A handle is
 * (generation << 32) | (1-based slot): a handle used after xlaClose is detected even when its
 * slot has been reused. */
typedef struct {
    char logpath[PATH_MAX];
    unsigned char *pend;
    size_t plen, pcap;
} tds_t;

static struct { tds_t *t; uint32_t gen; } tds_slots[MAX_TDS];
static pthread_mutex_t tds_lock = PTHREAD_MUTEX_INITIALIZER;

static jlong tds_handle(size_t i) { return (jlong)((uint64_t)tds_slots[i].gen << 32 | (i + 1)); }

/* The target of a handle, NULL if closed or unknown; the caller holds tds_lock. */
static tds_t *tds_find(jlong h)
{
    uint64_t i = ((uint64_t)h & 0xFFFFFFFFu) - 1;
    return i < MAX_TDS && tds_handle((size_t)i) == h ? tds_slots[i].t : NULL;
}

/* Appends the pending records to the log in one locked write. 0 or an errno. */
static int tds_commit(tds_t *t)
{
    int err = 0, fd;
    if (t->plen == 0) return 0;
    if ((fd = open(t->logpath, O_WRONLY | O_APPEND | O_CLOEXEC)) < 0) return errno;
    flock(fd, LOCK_EX);
    for (size_t done = 0; done < t->plen;) {
        ssize_t w = write(fd, t->pend + done, t->plen - done);
        if (w < 0 && errno == EINTR) continue;
        if (w < 0) { err = errno; break; }
        done += (size_t)w;
    }
    flock(fd, LOCK_UN);
    close(fd);
    if (err == 0) t->plen = 0;
    return err;
}

JNIEXPORT jlong JNICALL JNI_NAME(TargetDataStoreImpl, xlaInit)(JNIEnv *env, jclass cls, jstring jcs)
{
    const char *cs = jcs ? (*env)->GetStringUTFChars(env, jcs, NULL) : NULL;
    char path[PATH_MAX], charset[128];
    tds_t *t = calloc(1, sizeof *t);
    jlong h = 0;
    int err;
    if (cs == NULL || t == NULL) {
        if (!(*env)->ExceptionCheck(env)) throw_jms(env, jcs ? "Out of memory" : "A connection string is required");
    } else if (parse_conn(cs, path, sizeof path, charset, sizeof charset) != 0) {
        throw_jms(env, "Connection string \"%s\" names no database (DataStore= or DSN=)", cs);
    } else if ((err = open_db(path, t->logpath, sizeof t->logpath)) != 0) {
        throw_jms(env, "Cannot open database %s: %s", path, strerror(err));
    } else {
        pthread_mutex_lock(&tds_lock);
        for (size_t i = 0; i < MAX_TDS && h == 0; i++)
            if (tds_slots[i].t == NULL) {
                tds_slots[i].t = t;
                h = tds_handle(i);
            }
        pthread_mutex_unlock(&tds_lock);
        if (h == 0) throw_jms(env, "Too many open target data stores (%d)", MAX_TDS);
    }
    if (cs != NULL) (*env)->ReleaseStringUTFChars(env, jcs, cs);
    if (h == 0) free(t);
    return h;
}

JNIEXPORT jint JNICALL JNI_NAME(TargetDataStoreImpl, xlaApply)(JNIEnv *env, jclass cls, jbyteArray rec,
                                                               jlong handle, jboolean autoCommit, jboolean verify)
{
    jsize n = rec ? (*env)->GetArrayLength(env, rec) : 0;
    unsigned char head[UPD_DESC_SIZE] = { 0 };
    const char *what = "apply to";
    int err = 0;
    if (n >= UPD_DESC_SIZE) (*env)->GetByteArrayRegion(env, rec, 0, UPD_DESC_SIZE, (jbyte *)head);
    if (n < UPD_DESC_SIZE || head[0] != 'U' || rd32(head + REC_LEN) != n) {
        throw_jms(env, "Invalid XLA update record: %d bytes, node type 0x%02X, header length %d (needs at least "
                  "%d bytes, node type 'U', header length = record length)", (int)n, head[0], (int)rd32(head + REC_LEN), UPD_DESC_SIZE);
        return -1;
    }
    pthread_mutex_lock(&tds_lock);
    tds_t *t = tds_find(handle);
    if (t != NULL && grow(&t->pend, &t->pcap, t->plen + (size_t)n) != 0) {
        err = ENOMEM;
    } else if (t != NULL) {
        (*env)->GetByteArrayRegion(env, rec, 0, n, (jbyte *)(t->pend + t->plen));
        t->plen += (size_t)n;
        if (autoCommit && (rd16(head + REC_FLAGS) & 0x1)) {   /* the record's commit flag */
            what = "commit to";
            err = tds_commit(t);
        }
    }
    pthread_mutex_unlock(&tds_lock);
    if (t == NULL) throw_jms(env, "Target data store is closed");
    else if (err != 0) throw_jms(env, "Cannot %s the target data store: %s", what, strerror(err));
    return (t == NULL || err) ? -1 : 0;
}

JNIEXPORT jint JNICALL JNI_NAME(TargetDataStoreImpl, xlaCommit)(JNIEnv *env, jclass cls, jlong handle)
{
    pthread_mutex_lock(&tds_lock);
    tds_t *t = tds_find(handle);
    int err = t ? tds_commit(t) : 0;
    pthread_mutex_unlock(&tds_lock);
    if (t == NULL) throw_jms(env, "Target data store is closed");
    else if (err != 0) throw_jms(env, "Cannot commit to the target data store: %s", strerror(err));
    return (t == NULL || err) ? -1 : 0;
}

JNIEXPORT jint JNICALL JNI_NAME(TargetDataStoreImpl, xlaRollBack)(JNIEnv *env, jclass cls, jlong handle)
{
    pthread_mutex_lock(&tds_lock);
    tds_t *t = tds_find(handle);
    if (t != NULL) t->plen = 0;
    pthread_mutex_unlock(&tds_lock);
    if (t == NULL) throw_jms(env, "Target data store is closed");
    return t ? 0 : -1;
}

JNIEXPORT void JNICALL JNI_NAME(TargetDataStoreImpl, xlaClose)(JNIEnv *env, jclass cls, jlong handle)
{
    pthread_mutex_lock(&tds_lock);
    tds_t *t = tds_find(handle);
    if (t != NULL) {
        uint64_t i = ((uint64_t)handle & 0xFFFFFFFFu) - 1;
        tds_slots[i].t = NULL;
        tds_slots[i].gen++;
        free(t->pend);
        free(t);
    }
    pthread_mutex_unlock(&tds_lock);
}

JNIEXPORT jboolean JNICALL JNI_NAME(TargetDataStoreImpl, isDataStoreValid)(JNIEnv *env, jclass cls, jlong handle)
{
    pthread_mutex_lock(&tds_lock);
    tds_t *t = tds_find(handle);
    int ok = t != NULL && access(t->logpath, F_OK) == 0;
    pthread_mutex_unlock(&tds_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}
