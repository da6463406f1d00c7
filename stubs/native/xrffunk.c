/*
 * STAND-IN for the maker's native FP (fundamental parameters) library "xrffunk".
 *
 * The real library is not part of these sources and cannot be had. This small C library gives
 * every native method of com.jalradex.xrfnative.XRFFunk, fastfp.FPRateAlgorithm and
 * fastfp.FPRateAlgorithmCalibration a plain implementation, enough for the Java callers to go on:
 *
 *  - setJalradexRoot keeps the folder the other calls read and write under (FPDebug dumps,
 *    PossibleBadPureShot.csv, relative paths).
 *  - initializeIMDforMode / initializeIMDforModeJSONRegions read the mode's IM config (JSON with
 *    inverse_matrix_file_beam1..3 lists) and the IM files it lists (CSV: a "Regions:" table and an
 *    "Inverse Matrix:" table, the layout computeInverseMatrix writes).
 *  - setCalSpectrum / computeInverseMatrix collect the pure, air, balance and LE shots of one
 *    matrix, build the region response matrix from their rates (air or balance subtracted,
 *    columns scaled to each element's own region), invert it and write the IM file.
 *  - deconvolveIMD applies the inverse matrix to the region rates of a spectrum; calcRawRate and
 *    the wing calls sum the spectrum's counts per second over the regions asked for.
 *  - setCalibrationStandard / calibrate fit one factor per beam and element (assay = factor x
 *    rate, through the origin) and write them as "<base>-lines" rows [beam, symbol, line, factor]
 *    into the FP cfg file, replacing those elements' rows and keeping the others; performSherman
 *    turns rates into concentrations with those factors, normalised to 100 %.
 *  - FPRateAlgorithm / FPRateAlgorithmCalibration do the same for the rate based (mining) path and
 *    keep their factors in the cal JSON file.
 *  - JalraDexEnergyCalibration finds the two reference peaks and fills the config it is handed.
 *
 * Energies: regions are in keV. A spectrum's energy scale is offset + slope * channel, in eV when
 * the slope is above 1 (e.g. 10 eV/channel), otherwise in keV.
 *
 * Build (x86 and Arm alike):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o libxrffunk.so stubs/native/xrffunk.c -lm
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define PATHLEN 4096
#define MAXCFG 32
#define MAXEL 64
#define MAXSPEC 96
#define MAXBEAMS 8

/* ------------------------------------------------------------------------------------------ */
/* element symbols                                                                             */

static const char *SYMBOLS[] = {"", "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na",
    "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni",
    "Cu", "Zn", "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru",
    "Rh", "Pd", "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
    "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os",
    "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th", "Pa", "U"};
#define NSYM ((int)(sizeof(SYMBOLS) / sizeof(SYMBOLS[0])))

/* pseudo codes used by the IM setups */
#define AIR_Z 0
#define LE_Z (-1)
#define BALANCE_Z (-2)
#define AIR_ERROR_CODE_Z (-4)
#define MINING_LE_Z (-5)
#define MINING_LE_REPORTED_Z 8

static const char *symbol_of(int z)
{
    if (z > 0 && z < NSYM) return SYMBOLS[z];
    if (z == MINING_LE_Z || z == LE_Z) return "LE";
    if (z == BALANCE_Z) return "Balance";
    if (z == AIR_Z) return "Air";
    return "?";
}

static int z_of(const char *s)
{
    for (int z = 1; z < NSYM; z++)
        if (strcasecmp(SYMBOLS[z], s) == 0) return z;
    return -100;
}

static const char *LINE_NAMES[] = {"Ka", "Kb", "La", "Lb"};

static int line_of(const char *s)
{
    for (int i = 0; i < 4; i++)
        if (strcasecmp(LINE_NAMES[i], s) == 0) return i;
    return -1;
}

/* ------------------------------------------------------------------------------------------ */
/* minimal JSON                                                                                */

enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };

typedef struct JV {
    int t;
    int b;
    double n;
    char *s;        /* string value, or the number's own text */
    int cnt, cap;
    struct JV **items;
    char **keys;
} JV;

static JV *jnew(int t)
{
    JV *v = calloc(1, sizeof(JV));
    v->t = t;
    return v;
}

static void jfree(JV *v)
{
    if (!v) return;
    for (int i = 0; i < v->cnt; i++) {
        jfree(v->items[i]);
        if (v->keys) free(v->keys[i]);
    }
    free(v->items);
    free(v->keys);
    free(v->s);
    free(v);
}

static void jadd(JV *c, const char *key, JV *v)
{
    if (c->cnt == c->cap) {
        c->cap = c->cap ? c->cap * 2 : 8;
        c->items = realloc(c->items, sizeof(JV *) * c->cap);
        if (c->t == J_OBJ) c->keys = realloc(c->keys, sizeof(char *) * c->cap);
    }
    c->items[c->cnt] = v;
    if (c->t == J_OBJ) c->keys[c->cnt] = strdup(key);
    c->cnt++;
}

static JV *jget(const JV *o, const char *key)
{
    if (!o || o->t != J_OBJ) return NULL;
    for (int i = 0; i < o->cnt; i++)
        if (strcmp(o->keys[i], key) == 0) return o->items[i];
    return NULL;
}

/* replaces or appends a member */
static void jset(JV *o, const char *key, JV *v)
{
    for (int i = 0; i < o->cnt; i++)
        if (strcmp(o->keys[i], key) == 0) {
            jfree(o->items[i]);
            o->items[i] = v;
            return;
        }
    jadd(o, key, v);
}

static JV *jnum(double d)
{
    char buf[64];
    JV *v = jnew(J_NUM);
    v->n = d;
    snprintf(buf, sizeof buf, "%.10g", d);
    if (!strpbrk(buf, ".eEn")) strcat(buf, ".0");
    v->s = strdup(buf);
    return v;
}

static JV *jinteger(long i)
{
    char buf[32];
    JV *v = jnew(J_NUM);
    v->n = (double)i;
    snprintf(buf, sizeof buf, "%ld", i);
    v->s = strdup(buf);
    return v;
}

static JV *jstr(const char *s)
{
    JV *v = jnew(J_STR);
    v->s = strdup(s);
    return v;
}

static const char *jws(const char *p)
{
    while (*p && isspace((unsigned char)*p)) p++;
    return p;
}

static JV *jparse_value(const char **pp);

static char *jparse_string(const char **pp)
{
    const char *p = *pp + 1;
    size_t cap = 64, len = 0;
    char *out = malloc(cap);
    while (*p && *p != '"') {
        char c = *p++;
        if (c == '\\' && *p) {
            char e = *p++;
            switch (e) {
            case 'n': c = '\n'; break;
            case 't': c = '\t'; break;
            case 'r': c = '\r'; break;
            case 'b': c = '\b'; break;
            case 'f': c = '\f'; break;
            case 'u': {
                unsigned code = 0;
                for (int i = 0; i < 4 && isxdigit((unsigned char)*p); i++, p++)
                    code = code * 16 + (isdigit((unsigned char)*p) ? *p - '0' : (tolower(*p) - 'a' + 10));
                c = code < 128 ? (char)code : '?';
                break;
            }
            default: c = e;
            }
        }
        if (len + 2 > cap) out = realloc(out, cap *= 2);
        out[len++] = c;
    }
    out[len] = 0;
    if (*p != '"') {
        free(out);
        return NULL;
    }
    *pp = p + 1;
    return out;
}

static JV *jparse_value(const char **pp)
{
    const char *p = jws(*pp);
    JV *v = NULL;
    if (*p == '{' || *p == '[') {
        int obj = *p == '{';
        v = jnew(obj ? J_OBJ : J_ARR);
        p = jws(p + 1);
        if (*p == (obj ? '}' : ']')) {
            *pp = p + 1;
            return v;
        }
        for (;;) {
            char *key = NULL;
            p = jws(p);
            if (obj) {
                if (*p != '"' || !(key = jparse_string(&p))) goto fail;
                p = jws(p);
                if (*p++ != ':') { free(key); goto fail; }
            }
            JV *item = jparse_value(&p);
            if (!item) { free(key); goto fail; }
            jadd(v, key, item);
            free(key);
            p = jws(p);
            if (*p == ',') { p++; continue; }
            if (*p == (obj ? '}' : ']')) { p++; break; }
            goto fail;
        }
    } else if (*p == '"') {
        char *s = jparse_string(&p);
        if (!s) return NULL;
        v = jnew(J_STR);
        v->s = s;
    } else if (!strncmp(p, "true", 4) || !strncmp(p, "false", 5)) {
        v = jnew(J_BOOL);
        v->b = *p == 't';
        p += v->b ? 4 : 5;
    } else if (!strncmp(p, "null", 4)) {
        v = jnew(J_NULL);
        p += 4;
    } else if (!strncmp(p, "NaN", 3) || !strncmp(p, "Infinity", 8) || !strncmp(p, "-Infinity", 9)) {
        int len = *p == 'N' ? 3 : (*p == 'I' ? 8 : 9);
        v = jnew(J_NUM);
        v->n = *p == 'N' ? NAN : (*p == 'I' ? INFINITY : -INFINITY);
        v->s = strndup(p, len);
        p += len;
    } else {
        char *end;
        double d = strtod(p, &end);
        if (end == p) return NULL;
        v = jnew(J_NUM);
        v->n = d;
        v->s = strndup(p, end - p);
        p = end;
    }
    *pp = p;
    return v;
fail:
    jfree(v);
    return NULL;
}

static JV *jparse(const char *text)
{
    const char *p = text;
    if (!text) return NULL;
    JV *v = jparse_value(&p);
    if (v && *jws(p)) {
        jfree(v);
        return NULL;
    }
    return v;
}

static char *read_file(const char *path)
{
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(n + 1);
    size_t got = fread(buf, 1, n, f);
    buf[got] = 0;
    fclose(f);
    return buf;
}

static JV *jload(const char *path)
{
    char *text = read_file(path);
    JV *v = jparse(text);
    free(text);
    return v;
}

static void jwrite_str(FILE *f, const char *s)
{
    fputc('"', f);
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') fprintf(f, "\\%c", *s);
        else if (*s == '\n') fputs("\\n", f);
        else if (*s == '\t') fputs("\\t", f);
        else if ((unsigned char)*s < 0x20) fprintf(f, "\\u%04x", *s);
        else fputc(*s, f);
    }
    fputc('"', f);
}

/* short arrays of scalars stay on one line */
static int jflat(const JV *v)
{
    if (v->t != J_ARR) return 0;
    for (int i = 0; i < v->cnt; i++)
        if (v->items[i]->t == J_ARR || v->items[i]->t == J_OBJ) return 0;
    return 1;
}

static void jwrite(FILE *f, const JV *v, int ind)
{
    switch (v->t) {
    case J_NULL: fputs("null", f); break;
    case J_BOOL: fputs(v->b ? "true" : "false", f); break;
    case J_NUM: fputs(v->s, f); break;
    case J_STR: jwrite_str(f, v->s); break;
    default: {
        int obj = v->t == J_OBJ, flat = jflat(v);
        fputc(obj ? '{' : '[', f);
        for (int i = 0; i < v->cnt; i++) {
            if (flat) {
                if (i) fputs(", ", f);
            } else {
                fprintf(f, "%s\n%*s", i ? "," : "", ind + 2, "");
            }
            if (obj) {
                jwrite_str(f, v->keys[i]);
                fputs(": ", f);
            }
            jwrite(f, v->items[i], ind + 2);
        }
        if (!flat && v->cnt) fprintf(f, "\n%*s", ind, "");
        fputc(obj ? '}' : ']', f);
    }
    }
}

static int jsave(const char *path, const JV *v)
{
    FILE *f = fopen(path, "w");
    if (!f) return -1;
    jwrite(f, v, 0);
    fputc('\n', f);
    return fclose(f) == 0 ? 0 : -1;
}

static double jnumval(const JV *v)
{
    if (!v) return 0;
    if (v->t == J_NUM) return v->n;
    if (v->t == J_STR) return atof(v->s);
    return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* state                                                                                       */

static char g_root[PATHLEN] = ".";
static int g_debug_level;
static char g_im_cfg[PATHLEN];

typedef struct {
    int n;
    double *counts;
    double offset, slope;
    double live;
    double multiplier;
} Spec;

typedef struct {
    int code;        /* Z, or AIR_Z / LE_Z / BALANCE_Z / MINING_LE_Z */
    int balance;     /* set against the balance shot */
    Spec spec;
} CalShot;

typedef struct {
    int beam;                    /* 0-based beam the config belongs to */
    char file[PATHLEN];          /* IM file, "" when the cfg lists none */
    int nel;
    int code[MAXEL];             /* element codes of the matrix columns */
    double lo[MAXEL], hi[MAXEL]; /* each element's region, keV */
    double air[MAXEL];           /* background rate per region */
    int has_matrix;
    double im[MAXEL * MAXEL];    /* row = element, column = region */
    int nshots;
    CalShot shots[MAXSPEC];
} ImdConfig;

static ImdConfig *g_cfg[MAXCFG];
static int g_ncfg;
static Spec g_last_spec[MAXBEAMS];     /* last deconvolved spectrum of each beam */
static Spec g_last_cal_spec[MAXBEAMS]; /* last calibration spectrum of each beam */

typedef struct {
    int beam;
    char name[256];
    int nassay;
    int assay_z[MAXEL];
    double assay_wt[MAXEL];
    int nres;
    int res_z[MAXEL];
    double res_i[MAXEL];
} CalStandard;

static CalStandard *g_stds;
static int g_nstds, g_capstds;

static void spec_free(Spec *s)
{
    free(s->counts);
    memset(s, 0, sizeof *s);
}

static void spec_copy(Spec *dst, const Spec *src)
{
    spec_free(dst);
    *dst = *src;
    dst->counts = malloc(sizeof(double) * (src->n ? src->n : 1));
    memcpy(dst->counts, src->counts, sizeof(double) * src->n);
}

static double channel_kev(const Spec *s, int i)
{
    double e = s->offset + s->slope * i;
    return s->slope > 1.0 ? e / 1000.0 : e;
}

/* counts per second in [lo, hi] keV */
static double spec_rate(const Spec *s, double lo, double hi)
{
    double sum = 0;
    for (int i = 0; i < s->n; i++) {
        double e = channel_kev(s, i);
        if (e >= lo && e <= hi) sum += s->counts[i];
    }
    double live = s->live > 0 ? s->live : 1.0;
    if (s->multiplier > 0) live *= s->multiplier;
    return sum / live;
}

static void make_path(char *out, const char *name)
{
    if (name[0] == '/') snprintf(out, PATHLEN, "%s", name);
    else snprintf(out, PATHLEN, "%s/%s", g_root, name);
}

static void mkdirs(const char *dir)
{
    char tmp[PATHLEN];
    snprintf(tmp, sizeof tmp, "%s", dir);
    for (char *p = tmp + 1; *p; p++)
        if (*p == '/') {
            *p = 0;
            mkdir(tmp, 0755);
            *p = '/';
        }
    mkdir(tmp, 0755);
}

static void release_imd(void)
{
    for (int i = 0; i < g_ncfg; i++) {
        for (int k = 0; k < g_cfg[i]->nshots; k++) spec_free(&g_cfg[i]->shots[k].spec);
        free(g_cfg[i]);
        g_cfg[i] = NULL;
    }
    g_ncfg = 0;
    g_im_cfg[0] = 0;
}

static ImdConfig *cfg_at(int index, int create)
{
    if (index < 0 || index >= MAXCFG) return NULL;
    while (create && g_ncfg <= index) {
        g_cfg[g_ncfg] = calloc(1, sizeof(ImdConfig));
        g_cfg[g_ncfg]->beam = g_ncfg;
        g_ncfg++;
    }
    return index < g_ncfg ? g_cfg[index] : NULL;
}

/* ------------------------------------------------------------------------------------------ */
/* IM files                                                                                    */

/* splits one CSV line in place; quotes around fields are removed */
static int csv_split(char *line, char **fields, int max)
{
    int n = 0;
    char *p = line;
    while (n < max) {
        if (*p == '"') {
            char *w = ++p;
            fields[n++] = w;
            while (*p && !(*p == '"' && p[1] != '"')) {
                if (*p == '"') p++;
                *w++ = *p++;
            }
            if (*p == '"') p++;
            *w = 0;
            while (*p && *p != ',') p++;
        } else {
            fields[n++] = p;
            while (*p && *p != ',' && *p != '\n' && *p != '\r') p++;
            if (*p == ',') {
                *p++ = 0;
                continue;
            }
            *p = 0;
            break;
        }
        if (*p != ',') break;
        p++;
    }
    return n;
}

static void read_im_file(ImdConfig *c)
{
    FILE *f = fopen(c->file, "r");
    char line[16384];
    char *fld[MAXEL + 8];
    int section = 0, row = 0;
    if (!f) return;
    c->nel = 0;
    c->has_matrix = 0;
    while (fgets(line, sizeof line, f)) {
        int n = csv_split(line, fld, MAXEL + 8);
        if (n == 0) continue;
        if (strcasecmp(fld[0], "Regions:") == 0) { section = 1; row = 0; continue; }
        if (strcasecmp(fld[0], "Inverse Matrix:") == 0) { section = 2; row = 0; continue; }
        if (section == 1) {
            if (row++ == 0 || n < 4 || c->nel >= MAXEL) continue; /* header */
            c->code[c->nel] = atoi(fld[1]);
            c->lo[c->nel] = atof(fld[2]);
            c->hi[c->nel] = atof(fld[3]);
            c->air[c->nel] = n > 4 ? atof(fld[4]) : 0;
            c->nel++;
        } else if (section == 2) {
            if (row++ == 0) continue; /* header of element symbols */
            int e = row - 2;
            if (e >= c->nel) continue;
            for (int k = 0; k < c->nel && k + 1 < n; k++) c->im[e * c->nel + k] = atof(fld[k + 1]);
            if (e == c->nel - 1) c->has_matrix = 1;
        }
    }
    fclose(f);
}

static int write_im_file(const ImdConfig *c)
{
    FILE *f = fopen(c->file, "w");
    if (!f) return -1;
    fprintf(f, "IMD,beam %d\n", c->beam + 1);
    fprintf(f, "Regions:\nElement,Z,Min keV,Max keV,Air rate\n");
    for (int e = 0; e < c->nel; e++)
        fprintf(f, "%s,%d,%.6g,%.6g,%.10g\n", symbol_of(c->code[e]), c->code[e], c->lo[e], c->hi[e], c->air[e]);
    fprintf(f, "Inverse Matrix:\n");
    for (int e = 0; e < c->nel; e++) fprintf(f, ",%s", symbol_of(c->code[e]));
    fprintf(f, "\n");
    for (int e = 0; e < c->nel; e++) {
        fprintf(f, "%s", symbol_of(c->code[e]));
        for (int k = 0; k < c->nel; k++) fprintf(f, ",%.10g", c->im[e * c->nel + k]);
        fprintf(f, "\n");
    }
    return fclose(f) == 0 ? 0 : -1;
}

/* reads the IM config; with check_files, every listed file must exist */
static int load_im_cfg(const char *cfgPath, int check_files)
{
    char path[PATHLEN], dir[PATHLEN];
    make_path(path, cfgPath);
    JV *cfg = jload(path);
    if (!cfg || cfg->t != J_OBJ) {
        jfree(cfg);
        return -1; /* ERROR_LOAD_CONFIG_FILE */
    }
    release_imd();
    snprintf(g_im_cfg, sizeof g_im_cfg, "%s", path);
    snprintf(dir, sizeof dir, "%s", path);
    char *slash = strrchr(dir, '/');
    if (slash) *slash = 0;
    else strcpy(dir, ".");
    int ret = 0;
    for (int beam = 0; beam < 3; beam++) {
        char key[64];
        snprintf(key, sizeof key, "inverse_matrix_file_beam%d", beam + 1);
        JV *files = jget(cfg, key);
        if (!files || files->t != J_ARR) continue;
        for (int i = 0; i < files->cnt; i++) {
            if (files->items[i]->t != J_STR) continue;
            ImdConfig *c = cfg_at(g_ncfg, 1);
            if (!c) break;
            c->beam = beam;
            if (files->items[i]->s[0] == '/') snprintf(c->file, PATHLEN, "%s", files->items[i]->s);
            else snprintf(c->file, PATHLEN, "%s/%s", dir, files->items[i]->s);
            struct stat st;
            if (stat(c->file, &st) != 0) {
                if (check_files) ret = -2; /* ERROR_READ_FILE */
                continue;
            }
            read_im_file(c);
        }
    }
    jfree(cfg);
    return ret;
}

static void region_of(int beam, int z, double *lo, double *hi, int *found)
{
    *found = 0;
    for (int i = 0; i < g_ncfg && !*found; i++) {
        ImdConfig *c = g_cfg[i];
        if (c->beam != beam) continue;
        for (int e = 0; e < c->nel; e++) {
            int reported = c->code[e] == MINING_LE_Z ? MINING_LE_REPORTED_Z : c->code[e];
            if (c->code[e] == z || reported == z) {
                *lo = c->lo[e];
                *hi = c->hi[e];
                *found = 1;
                break;
            }
        }
    }
}

static int beam_of_config(int index)
{
    ImdConfig *c = cfg_at(index, 0);
    int beam = c ? c->beam : index;
    return beam >= 0 && beam < MAXBEAMS ? beam : 0;
}

/* Gauss-Jordan inversion with partial pivoting; returns -1 when singular */
static int invert(double *a, double *inv, int n)
{
    for (int i = 0; i < n * n; i++) inv[i] = (i / n == i % n) ? 1.0 : 0.0;
    for (int col = 0; col < n; col++) {
        int piv = col;
        for (int r = col + 1; r < n; r++)
            if (fabs(a[r * n + col]) > fabs(a[piv * n + col])) piv = r;
        if (fabs(a[piv * n + col]) < 1e-12) return -1;
        if (piv != col)
            for (int k = 0; k < n; k++) {
                double t = a[col * n + k]; a[col * n + k] = a[piv * n + k]; a[piv * n + k] = t;
                t = inv[col * n + k]; inv[col * n + k] = inv[piv * n + k]; inv[piv * n + k] = t;
            }
        double d = a[col * n + col];
        for (int k = 0; k < n; k++) {
            a[col * n + k] /= d;
            inv[col * n + k] /= d;
        }
        for (int r = 0; r < n; r++) {
            if (r == col) continue;
            double f = a[r * n + col];
            if (f == 0) continue;
            for (int k = 0; k < n; k++) {
                a[r * n + k] -= f * a[col * n + k];
                inv[r * n + k] -= f * inv[col * n + k];
            }
        }
    }
    return 0;
}

static void log_bad_pure_shot(const ImdConfig *c, int code, double pureRate, double bgRate)
{
    char path[PATHLEN];
    make_path(path, "PossibleBadPureShot.csv");
    struct stat st;
    int fresh = stat(path, &st) != 0;
    FILE *f = fopen(path, "a");
    if (!f) return;
    if (fresh) fprintf(f, "IM file,Element,Pure rate,Background rate\n");
    fprintf(f, "%s,%s,%.6g,%.6g\n", c->file, symbol_of(code), pureRate, bgRate);
    fclose(f);
}

/* ------------------------------------------------------------------------------------------ */
/* JNI helpers                                                                                 */

static char *jstr_dup(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static int get_spec(JNIEnv *env, jobject js, Spec *out)
{
    memset(out, 0, sizeof *out);
    if (!js) return -1;
    jclass cls = (*env)->GetObjectClass(env, js);
    jdoubleArray data = (jdoubleArray)(*env)->GetObjectField(env, js, (*env)->GetFieldID(env, cls, "mMCAData", "[D"));
    if (!data) return -1;
    int len = (*env)->GetArrayLength(env, data);
    int n = (*env)->GetIntField(env, js, (*env)->GetFieldID(env, cls, "mNumBins", "I"));
    if (n <= 0 || n > len) n = len;
    out->n = n;
    out->counts = malloc(sizeof(double) * (n ? n : 1));
    (*env)->GetDoubleArrayRegion(env, data, 0, n, out->counts);
    out->offset = (*env)->GetDoubleField(env, js, (*env)->GetFieldID(env, cls, "mEnergyCalOffset", "D"));
    out->slope = (*env)->GetDoubleField(env, js, (*env)->GetFieldID(env, cls, "mEnergyCalSlope", "D"));
    out->live = (*env)->GetFloatField(env, js, (*env)->GetFieldID(env, cls, "mLiveTime", "F"));
    out->multiplier = (*env)->GetFloatField(env, js, (*env)->GetFieldID(env, cls, "mLiveTimeMultiplier", "F"));
    return n > 0 ? 0 : -1;
}

static jintArray new_int_array(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

static jfloatArray new_float_array(JNIEnv *env, const double *v, int n)
{
    jfloatArray a = (*env)->NewFloatArray(env, n);
    float *tmp = malloc(sizeof(float) * (n ? n : 1));
    for (int i = 0; i < n; i++) tmp[i] = (float)v[i];
    (*env)->SetFloatArrayRegion(env, a, 0, n, tmp);
    free(tmp);
    return a;
}

static int read_int_array(JNIEnv *env, jintArray a, int *out, int max)
{
    if (!a) return 0;
    int n = (*env)->GetArrayLength(env, a);
    if (n > max) n = max;
    (*env)->GetIntArrayRegion(env, a, 0, n, out);
    return n;
}

static int read_double_array(JNIEnv *env, jdoubleArray a, double *out, int max)
{
    if (!a) return 0;
    int n = (*env)->GetArrayLength(env, a);
    if (n > max) n = max;
    (*env)->GetDoubleArrayRegion(env, a, 0, n, out);
    return n;
}

static int read_float_array(JNIEnv *env, jfloatArray a, double *out, int max)
{
    if (!a) return 0;
    int n = (*env)->GetArrayLength(env, a);
    if (n > max) n = max;
    float *tmp = malloc(sizeof(float) * (n ? n : 1));
    (*env)->GetFloatArrayRegion(env, a, 0, n, tmp);
    for (int i = 0; i < n; i++) out[i] = tmp[i];
    free(tmp);
    return n;
}

static jfloatArray float_field(JNIEnv *env, jobject o, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    return (jfloatArray)(*env)->GetObjectField(env, o, (*env)->GetFieldID(env, cls, name, "[F"));
}

static jintArray int_field(JNIEnv *env, jobject o, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    return (jintArray)(*env)->GetObjectField(env, o, (*env)->GetFieldID(env, cls, name, "[I"));
}

/* builds an XRFQuantResult; NULL arrays when n < 0 */
static jobject new_quant_result(JNIEnv *env, int n, const int *z, const double *pct, const double *pctUnc,
                                const double *rate, const double *rateUnc)
{
    jclass cls = (*env)->FindClass(env, "com/jalradex/xrfnative/XRFQuantResult");
    jobject r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (n < 0) return r;
    int sizes[1] = {n};
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "arraySizes", "[I"), new_int_array(env, sizes, 1));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "atomicNums", "[I"), new_int_array(env, z, n));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "percents", "[F"), new_float_array(env, pct, n));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "percentUncertaintys", "[F"), new_float_array(env, pctUnc, n));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "deconvolveIntensities", "[F"), new_float_array(env, rate, n));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "deconvolveIntensityStdUncertainties", "[F"), new_float_array(env, rateUnc, n));
    return r;
}

/* percents of the positive parts, summing to 100 */
static void normalise(const double *v, const double *unc, double *pct, double *pctUnc, int n)
{
    double sum = 0;
    for (int i = 0; i < n; i++) sum += v[i] > 0 ? v[i] : 0;
    for (int i = 0; i < n; i++) {
        pct[i] = (sum > 0 && v[i] > 0) ? 100.0 * v[i] / sum : 0;
        pctUnc[i] = sum > 0 ? 100.0 * fabs(unc[i]) / sum : 0;
    }
}

/* ------------------------------------------------------------------------------------------ */
/* XRFFunk                                                                                     */

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_setJalradexRoot(JNIEnv *env, jclass cls, jstring root)
{
    char *r = jstr_dup(env, root);
    if (!r) return 1;
    snprintf(g_root, sizeof g_root, "%s", r);
    free(r);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_setDebugLevel(JNIEnv *env, jclass cls, jint level)
{
    g_debug_level = level;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_initializeIMD(JNIEnv *env, jclass cls)
{
    char path[PATHLEN];
    if (!g_im_cfg[0]) return -1;
    snprintf(path, sizeof path, "%s", g_im_cfg);
    return load_im_cfg(path, 1);
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_initializeIMDforMode(JNIEnv *env, jclass cls, jstring mode)
{
    char *m = jstr_dup(env, mode);
    int ret;
    if (!m || !m[0]) {
        release_imd(); /* an empty name releases the setup */
        ret = 0;
    } else {
        ret = load_im_cfg(m, 1);
    }
    free(m);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_initializeIMDforModeJSONRegions(JNIEnv *env, jclass cls, jstring mode, jstring regionsJson)
{
    char *m = jstr_dup(env, mode);
    char *js = jstr_dup(env, regionsJson);
    int ret = m ? load_im_cfg(m, 0) : -1;
    JV *arr = ret == 0 ? jparse(js) : NULL;
    if (ret == 0 && (!arr || arr->t != J_ARR)) ret = -3; /* ERROR_INIT_IMD */
    for (int i = 0; ret == 0 && i < arr->cnt && i < MAXCFG; i++) {
        JV *ds = arr->items[i];
        JV *zs = jget(ds, "atomicElements"), *regs = jget(ds, "regions");
        ImdConfig *c = cfg_at(i, 1);
        c->nel = 0;
        c->has_matrix = 0;
        for (int k = 0; zs && regs && k < zs->cnt && k < regs->cnt && c->nel < MAXEL; k++) {
            int code = (int)jnumval(zs->items[k]);
            if (code <= 0 && code != MINING_LE_Z) continue; /* air, LE and balance shots are no columns */
            int dup = 0;
            for (int e = 0; e < c->nel; e++) dup |= c->code[e] == code;
            if (dup) continue;
            c->code[c->nel] = code;
            c->lo[c->nel] = jnumval(jget(regs->items[k], "min"));
            c->hi[c->nel] = jnumval(jget(regs->items[k], "max"));
            c->air[c->nel] = 0;
            c->nel++;
        }
    }
    jfree(arr);
    free(m);
    free(js);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_setCalSpectrum(JNIEnv *env, jclass cls, jint index, jobject jspec, jint code, jint balance)
{
    ImdConfig *c = cfg_at(index, 1);
    Spec s = {0};
    if (!c || get_spec(env, jspec, &s) != 0) {
        spec_free(&s);
        return -1;
    }
    int slot = -1;
    for (int k = 0; k < c->nshots; k++)
        if (c->shots[k].code == code) slot = k;
    if (slot < 0) {
        if (c->nshots >= MAXSPEC) {
            spec_free(&s);
            return -1;
        }
        slot = c->nshots++;
    } else {
        spec_free(&c->shots[slot].spec);
    }
    c->shots[slot].code = code;
    c->shots[slot].balance = balance == BALANCE_Z;
    c->shots[slot].spec = s;
    spec_copy(&g_last_cal_spec[beam_of_config(index)], &s);
    return 0;
}

static const Spec *shot_of(const ImdConfig *c, int code)
{
    for (int k = 0; k < c->nshots; k++)
        if (c->shots[k].code == code) return &c->shots[k].spec;
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_computeInverseMatrix(JNIEnv *env, jclass cls, jint index)
{
    ImdConfig *c = cfg_at(index, 0);
    if (!c || c->nel == 0 || !c->file[0]) return -1;
    int n = c->nel, ret = 0;
    const Spec *air = shot_of(c, AIR_Z), *bal = shot_of(c, BALANCE_Z);
    double airRate[MAXEL], balRate[MAXEL];
    double *m = calloc(n * n, sizeof(double)), *inv = calloc(n * n, sizeof(double));
    for (int r = 0; r < n; r++) {
        airRate[r] = air ? spec_rate(air, c->lo[r], c->hi[r]) : 0;
        balRate[r] = bal ? spec_rate(bal, c->lo[r], c->hi[r]) : 0;
    }
    int failedOverAir = 0;
    for (int e = 0; e < n; e++) {
        const CalShot *shot = NULL;
        for (int k = 0; k < c->nshots; k++)
            if (c->shots[k].code == c->code[e]) shot = &c->shots[k];
        if (!shot) {
            if (!ret) ret = c->code[e] == MINING_LE_Z ? BALANCE_Z : (c->code[e] > 10 ? c->code[e] : -1);
            continue;
        }
        if (shot->balance && !bal) {
            if (!ret) ret = BALANCE_Z;
            continue;
        }
        const double *bg = shot->balance ? balRate : airRate;
        for (int r = 0; r < n; r++) m[r * n + e] = spec_rate(&shot->spec, c->lo[r], c->hi[r]) - bg[r];
        double own = m[e * n + e];
        if (own <= 0) {
            log_bad_pure_shot(c, c->code[e], own + bg[e], bg[e]);
            if (!ret) ret = c->code[e] == MINING_LE_Z ? BALANCE_Z : (c->code[e] > 10 ? c->code[e] : -1);
            if (!shot->balance && air && own + bg[e] > 0) failedOverAir++;
            continue;
        }
        /* each column in units of the element's own region rate */
        for (int r = 0; r < n; r++) m[r * n + e] /= own;
    }
    /* when no pure shot rises above the air shot, the air shot is the bad one */
    if (n > 1 && failedOverAir == n) ret = AIR_ERROR_CODE_Z;
    if (ret == 0 && invert(m, inv, n) != 0) ret = -1;
    if (ret == 0) {
        memcpy(c->im, inv, sizeof(double) * n * n);
        memcpy(c->air, airRate, sizeof(double) * n);
        c->has_matrix = 1;
        if (write_im_file(c) != 0) ret = -1;
    }
    for (int k = 0; k < c->nshots; k++) spec_free(&c->shots[k].spec);
    c->nshots = 0;
    free(m);
    free(inv);
    return ret;
}

static void write_dump_rows(const char *path, const char *label, int n, const int *z, const double *rate,
                            const double *rateUnc, const double *pct, const double *pctUnc, const double *assay)
{
    struct stat st;
    int fresh = stat(path, &st) != 0;
    FILE *f = fopen(path, "a");
    if (!f) return;
    if (fresh) fprintf(f, "sample,element,Z,rate,rate uncertainty,percent,percent uncertainty,assay\n");
    for (int i = 0; i < n; i++)
        fprintf(f, "%s,%s,%d,%.6g,%.6g,%.6g,%.6g,%.6g\n", label, symbol_of(z[i]), z[i], rate ? rate[i] : 0,
                rateUnc ? rateUnc[i] : 0, pct ? pct[i] : 0, pctUnc ? pctUnc[i] : 0, assay ? assay[i] : 0);
    fclose(f);
}

JNIEXPORT jobject JNICALL Java_com_jalradex_xrfnative_XRFFunk_deconvolveIMD(JNIEnv *env, jclass cls, jint index, jobject jspec, jstring dump)
{
    ImdConfig *c = cfg_at(index, 0);
    Spec s = {0};
    if (get_spec(env, jspec, &s) != 0) {
        spec_free(&s);
        return new_quant_result(env, -1, NULL, NULL, NULL, NULL, NULL);
    }
    spec_copy(&g_last_spec[beam_of_config(index)], &s);
    if (!c || c->nel == 0 || !c->has_matrix) {
        spec_free(&s);
        return new_quant_result(env, -1, NULL, NULL, NULL, NULL, NULL);
    }
    int n = c->nel, z[MAXEL];
    double raw[MAXEL], net[MAXEL], rate[MAXEL], unc[MAXEL], pct[MAXEL], pctUnc[MAXEL];
    double live = s.live > 0 ? s.live : 1.0;
    for (int r = 0; r < n; r++) {
        raw[r] = spec_rate(&s, c->lo[r], c->hi[r]);
        net[r] = raw[r] - c->air[r];
    }
    for (int e = 0; e < n; e++) {
        double v = 0, var = 0;
        for (int r = 0; r < n; r++) {
            v += c->im[e * n + r] * net[r];
            var += c->im[e * n + r] * c->im[e * n + r] * (raw[r] > 0 ? raw[r] : 0) / live;
        }
        z[e] = c->code[e] == MINING_LE_Z ? MINING_LE_REPORTED_Z : c->code[e];
        rate[e] = v;
        unc[e] = sqrt(var);
    }
    normalise(rate, unc, pct, pctUnc, n);
    char *d = jstr_dup(env, dump);
    if (d && d[0]) {
        char path[PATHLEN], name[PATHLEN];
        snprintf(name, sizeof name, "FPDebug/%s_imd.csv", d);
        make_path(path, name);
        char dir[PATHLEN];
        snprintf(dir, sizeof dir, "%s", path);
        *strrchr(dir, '/') = 0;
        mkdirs(dir);
        write_dump_rows(path, d, n, z, rate, unc, pct, pctUnc, NULL);
    }
    free(d);
    spec_free(&s);
    return new_quant_result(env, n, z, pct, pctUnc, rate, unc);
}

static double wing_rate(const Spec *s, int beam, int z, float below, float above)
{
    double lo, hi;
    int found;
    if (!s->counts) return -1;
    region_of(beam, z, &lo, &hi, &found);
    if (!found) return -1;
    /* wings are in eV; the callers hand the wing below the region first */
    return spec_rate(s, lo - below / 1000.0, lo - 1e-9) + spec_rate(s, hi + 1e-9, hi + above / 1000.0);
}

JNIEXPORT jdouble JNICALL Java_com_jalradex_xrfnative_XRFFunk_getWingRegionsRates(JNIEnv *env, jclass cls, jint beam, jint z, jfloat w1, jfloat w2)
{
    if (beam < 0 || beam >= MAXBEAMS) return -1;
    return wing_rate(&g_last_spec[beam], beam, z, w1, w2);
}

JNIEXPORT jdouble JNICALL Java_com_jalradex_xrfnative_XRFFunk_getComptonWingRegionsRates(JNIEnv *env, jclass cls, jint beam, jint z, jfloat w1, jfloat w2)
{
    if (beam < 0 || beam >= MAXBEAMS) return -1;
    return wing_rate(&g_last_cal_spec[beam], beam, z, w1, w2);
}

/* the callers hand the beam and the atomic number whose region is summed */
JNIEXPORT jdouble JNICALL Java_com_jalradex_xrfnative_XRFFunk_calcRawRate(JNIEnv *env, jclass cls, jobject jspec, jint beam, jint z)
{
    Spec s = {0};
    double lo, hi, ret = -1;
    int found;
    region_of(beam, z, &lo, &hi, &found);
    if (found && get_spec(env, jspec, &s) == 0) ret = spec_rate(&s, lo, hi);
    spec_free(&s);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_isThisIMDFileUsed(JNIEnv *env, jclass cls, jstring name)
{
    char *n = jstr_dup(env, name);
    int used = 0;
    if (!n) return 0;
    const char *base = strrchr(n, '/') ? strrchr(n, '/') + 1 : n;
    for (int i = 0; i < g_ncfg && !used; i++) {
        const char *f = strrchr(g_cfg[i]->file, '/') ? strrchr(g_cfg[i]->file, '/') + 1 : g_cfg[i]->file;
        used = g_cfg[i]->file[0] && strcmp(f, base) == 0;
    }
    free(n);
    return used;
}

/* --- debug dumps -------------------------------------------------------------------------- */

static void dump_result(JNIEnv *env, jobject res, jstring dest, jstring mode, jboolean more, const char *suffix)
{
    if (!res) return;
    char *d = jstr_dup(env, dest), *m = jstr_dup(env, mode);
    char label[1024] = "", path[PATHLEN], name[PATHLEN];
    JV *info = d ? jparse(d) : NULL;
    JV *data = jget(info, "data");
    if (data) {
        JV *std = jget(data, "standard.name"), *test = jget(data, "test.id"), *cc = jget(data, "conditioncode");
        snprintf(label, sizeof label, "%s test %s beam %s", std && std->s ? std->s : "",
                 test && test->s ? test->s : "", cc && cc->s ? cc->s : "");
        snprintf(name, sizeof name, "FPDebug/%s%s_%s.csv", m ? m : "FP", more ? "_b2" : "", suffix);
        make_path(path, name);
    } else if (d && d[0]) {
        snprintf(label, sizeof label, "%s", d);
        make_path(path, d);
    } else {
        snprintf(name, sizeof name, "FPDebug/%s%s_%s.csv", m ? m : "FP", more ? "_b2" : "", suffix);
        make_path(path, name);
    }
    char dir[PATHLEN];
    snprintf(dir, sizeof dir, "%s", path);
    if (strrchr(dir, '/')) {
        *strrchr(dir, '/') = 0;
        mkdirs(dir);
    }
    jintArray za = int_field(env, res, "atomicNums");
    int n = za ? (*env)->GetArrayLength(env, za) : 0;
    int *z = calloc(n + 1, sizeof(int));
    double *rate = calloc(n + 1, sizeof(double)), *rateUnc = calloc(n + 1, sizeof(double));
    double *pct = calloc(n + 1, sizeof(double)), *pctUnc = calloc(n + 1, sizeof(double));
    double *assay = calloc(n + 1, sizeof(double));
    read_int_array(env, za, z, n);
    read_float_array(env, float_field(env, res, "deconvolveIntensities"), rate, n);
    read_float_array(env, float_field(env, res, "deconvolveIntensityStdUncertainties"), rateUnc, n);
    read_float_array(env, float_field(env, res, "percents"), pct, n);
    read_float_array(env, float_field(env, res, "percentUncertaintys"), pctUnc, n);
    read_float_array(env, float_field(env, res, "assays"), assay, n);
    write_dump_rows(path, label, n, z, rate, rateUnc, pct, pctUnc, assay);
    free(z); free(rate); free(rateUnc); free(pct); free(pctUnc); free(assay);
    jfree(info);
    free(d);
    free(m);
}

JNIEXPORT void JNICALL Java_com_jalradex_xrfnative_XRFFunk_dumpDebugOutput(JNIEnv *env, jclass cls, jobject res, jstring dest, jstring mode, jboolean more)
{
    dump_result(env, res, dest, mode, more, "FPDebug");
}

JNIEXPORT void JNICALL Java_com_jalradex_xrfnative_XRFFunk_dumpDebugOutputWithFactors(JNIEnv *env, jclass cls, jobject res, jstring dest, jstring mode, jboolean more)
{
    dump_result(env, res, dest, mode, more, "FPDebug_factors");
}

/* --- FP calibration and Sherman ------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_com_jalradex_xrfnative_XRFFunk_setCalibrationStandard(JNIEnv *env, jclass cls, jobject cs)
{
    if (!cs) return;
    jclass c = (*env)->GetObjectClass(env, cs);
    if (g_nstds == g_capstds) {
        g_capstds = g_capstds ? g_capstds * 2 : 16;
        g_stds = realloc(g_stds, sizeof(CalStandard) * g_capstds);
    }
    CalStandard *s = &g_stds[g_nstds];
    memset(s, 0, sizeof *s);
    s->beam = (*env)->CallIntMethod(env, cs, (*env)->GetMethodID(env, c, "getBeam", "()I"));
    jstring name = (jstring)(*env)->CallObjectMethod(env, cs, (*env)->GetMethodID(env, c, "getName", "()Ljava/lang/String;"));
    char *nm = jstr_dup(env, name);
    snprintf(s->name, sizeof s->name, "%s", nm ? nm : "");
    free(nm);
    s->nassay = read_int_array(env, (*env)->CallObjectMethod(env, cs, (*env)->GetMethodID(env, c, "getAssayAtomicNums", "()[I")), s->assay_z, MAXEL);
    int nw = read_double_array(env, (*env)->CallObjectMethod(env, cs, (*env)->GetMethodID(env, c, "getAssayWtFrac", "()[D")), s->assay_wt, MAXEL);
    if (nw < s->nassay) s->nassay = nw;
    s->nres = read_int_array(env, (*env)->CallObjectMethod(env, cs, (*env)->GetMethodID(env, c, "getResultAtomicNums", "()[I")), s->res_z, MAXEL);
    int ni = read_double_array(env, (*env)->CallObjectMethod(env, cs, (*env)->GetMethodID(env, c, "getResultDeconvolveIntensities", "()[D")), s->res_i, MAXEL);
    if (ni < s->nres) s->nres = ni;
    g_nstds++;
}

/* one through-origin fit of assay against rate for every beam and element; beams are 1-based as
 * in CalibrationStandard and ShermanArgs */
JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_calibrate(JNIEnv *env, jclass cls, jstring base, jstring cfgFile)
{
    char *b = jstr_dup(env, base), *f = jstr_dup(env, cfgFile);
    char path[PATHLEN], key[512];
    int ret = 0;
    JV *cfg = NULL;
    if (!b || !f) {
        ret = -1;
        goto done;
    }
    if (g_nstds == 0) {
        ret = -1; /* no standard */
        goto done;
    }
    make_path(path, f);
    cfg = jload(path);
    if (!cfg || cfg->t != J_OBJ) {
        ret = -3;
        goto done;
    }
    /* the fitted factors replace their beam and element's rows; the list's other rows stay */
    snprintf(key, sizeof key, "%s-lines", b);
    JV *rows = jget(cfg, key);
    if (!rows || rows->t != J_ARR) {
        rows = jnew(J_ARR);
        jset(cfg, key, rows);
    }
    int low_r2 = 0, fitted = 0;
    for (int beam = 0; beam <= MAXBEAMS; beam++)
        for (int z = 1; z < NSYM; z++) {
            double sxy = 0, sxx = 0, sy = 0, syy = 0;
            int npts = 0;
            double xs[512], ys[512];
            for (int i = 0; i < g_nstds; i++) {
                CalStandard *s = &g_stds[i];
                if (s->beam != beam) continue;
                double rate = 0, wt = 0;
                int hasRate = 0, hasAssay = 0;
                for (int k = 0; k < s->nres; k++)
                    if (s->res_z[k] == z) { rate = s->res_i[k]; hasRate = 1; break; }
                for (int k = 0; k < s->nassay; k++)
                    if (s->assay_z[k] == z) { wt = s->assay_wt[k]; hasAssay = 1; break; }
                if (!hasRate || !hasAssay || rate <= 0 || wt <= 0) continue;
                sxy += rate * wt;
                sxx += rate * rate;
                sy += wt;
                syy += wt * wt;
                if (npts < 512) { xs[npts] = rate; ys[npts] = wt; }
                npts++;
            }
            if (npts == 0 || sxx <= 0) continue;
            double factor = sxy / sxx;
            if (npts >= 3 && npts <= 512) {
                double mean = sy / npts, ssTot = syy - npts * mean * mean, ssRes = 0;
                for (int k = 0; k < npts; k++) ssRes += (ys[k] - factor * xs[k]) * (ys[k] - factor * xs[k]);
                if (ssTot > 0 && 1.0 - ssRes / ssTot < 0.5) low_r2 = 1;
            }
            fitted++;
            JV *row = NULL;
            for (int i = 0; i < rows->cnt && !row; i++) {
                JV *r = rows->items[i];
                if (r->t == J_ARR && r->cnt >= 4 && r->items[1]->t == J_STR && (int)jnumval(r->items[0]) == beam && z_of(r->items[1]->s) == z) row = r;
            }
            if (row) {
                jfree(row->items[3]);
                row->items[3] = jnum(factor);
                continue;
            }
            row = jnew(J_ARR);
            jadd(row, NULL, jinteger(beam));
            jadd(row, NULL, jstr(SYMBOLS[z]));
            jadd(row, NULL, jstr(z > 54 ? "La" : "Ka"));
            jadd(row, NULL, jnum(factor));
            jadd(rows, NULL, row);
        }
    if (fitted == 0) {
        ret = -1; /* no standard with both an assay and a rate */
        goto done;
    }
    if (jsave(path, cfg) != 0) ret = -4;
    else ret = low_r2 ? 1 : 0;
done:
    g_nstds = 0;
    jfree(cfg);
    free(b);
    free(f);
    return ret;
}

/* factor for (beam, z) from "<model>-lines", then "global-lines"; 1 when none */
static double sherman_factor(JV *cfg, const char *model, int beam, int z, int *found)
{
    char key[512];
    const char *keys[2] = {key, "global-lines"};
    snprintf(key, sizeof key, "%s-lines", model ? model : "");
    *found = 0;
    for (int k = 0; k < 2; k++) {
        JV *rows = jget(cfg, keys[k]);
        if (!rows || rows->t != J_ARR) continue;
        for (int i = 0; i < rows->cnt; i++) {
            JV *row = rows->items[i];
            if (row->t != J_ARR || row->cnt < 4 || row->items[1]->t != J_STR) continue;
            if ((int)jnumval(row->items[0]) == beam && z_of(row->items[1]->s) == z) {
                *found = 1;
                return jnumval(row->items[3]);
            }
        }
    }
    return 1.0;
}

JNIEXPORT jobject JNICALL Java_com_jalradex_xrfnative_XRFFunk_performSherman(JNIEnv *env, jclass cls, jobjectArray args, jstring model, jstring cfgFile)
{
    if (!args) return NULL;
    char *m = jstr_dup(env, model), *f = jstr_dup(env, cfgFile);
    char path[PATHLEN];
    JV *cfg = NULL;
    if (f) {
        make_path(path, f);
        cfg = jload(path);
    }
    int n = 0, z[MAXEL], hasFactor[MAXEL];
    double rate[MAXEL], unc[MAXEL], conc[MAXEL], concUnc[MAXEL], pct[MAXEL], pctUnc[MAXEL];
    int nargs = (*env)->GetArrayLength(env, args);
    for (int a = 0; a < nargs; a++) {
        jobject arg = (*env)->GetObjectArrayElement(env, args, a);
        if (!arg) continue;
        jclass ac = (*env)->GetObjectClass(env, arg);
        int beam = (*env)->CallIntMethod(env, arg, (*env)->GetMethodID(env, ac, "getBeamId", "()I"));
        jobject res = (*env)->CallObjectMethod(env, arg, (*env)->GetMethodID(env, ac, "getQuantResult", "()Lcom/jalradex/xrfnative/XRFQuantResult;"));
        if (!res) continue;
        int rz[MAXEL];
        double rr[MAXEL], ru[MAXEL];
        int rn = read_int_array(env, int_field(env, res, "atomicNums"), rz, MAXEL);
        int rn2 = read_float_array(env, float_field(env, res, "deconvolveIntensities"), rr, MAXEL);
        if (rn2 < rn) rn = rn2;
        if (read_float_array(env, float_field(env, res, "deconvolveIntensityStdUncertainties"), ru, MAXEL) < rn)
            memset(ru, 0, sizeof ru);
        for (int i = 0; i < rn; i++) {
            int found;
            double factor = sherman_factor(cfg, m, beam, rz[i], &found);
            int slot = -1;
            for (int k = 0; k < n; k++)
                if (z[k] == rz[i]) slot = k;
            /* an element seen on several beams is taken from the first beam that has a factor */
            if (slot >= 0 && (hasFactor[slot] || !found)) continue;
            if (slot < 0) {
                if (n >= MAXEL) continue;
                slot = n++;
            }
            z[slot] = rz[i];
            hasFactor[slot] = found;
            rate[slot] = rr[i];
            unc[slot] = ru[i];
            conc[slot] = factor * rr[i];
            concUnc[slot] = factor * ru[i];
        }
    }
    jfree(cfg);
    free(m);
    free(f);
    if (n == 0) return NULL;
    normalise(conc, concUnc, pct, pctUnc, n);
    return new_quant_result(env, n, z, pct, pctUnc, rate, unc);
}

/* --- energy calibration --------------------------------------------------------------------- */

/* centroid of the peak around the highest channel in [lo, hi] keV; -1 when none */
static double find_peak(const Spec *s, double lo, double hi, double level, double *fwhmCh)
{
    int best = -1;
    for (int i = 0; i < s->n; i++) {
        double e = channel_kev(s, i);
        if (e >= lo && e <= hi && (best < 0 || s->counts[i] > s->counts[best])) best = i;
    }
    if (best < 0 || s->counts[best] <= 0) return -1;
    double cut = s->counts[best] * level, sum = 0, wsum = 0;
    int l = best, r = best;
    while (l > 0 && s->counts[l - 1] > cut) l--;
    while (r < s->n - 1 && s->counts[r + 1] > cut) r++;
    for (int i = l; i <= r; i++) {
        sum += s->counts[i];
        wsum += s->counts[i] * i;
    }
    *fwhmCh = r - l + 1;
    return wsum / sum;
}

#define SET_F(obj, cls, name, v) (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"), (jfloat)(v))
#define GET_F(obj, cls, name) (*env)->GetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"))

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_XRFFunk_JalraDexEnergyCalibration(JNIEnv *env, jclass cls, jobject jspec, jobject jcfg)
{
    Spec s = {0};
    if (!jcfg || get_spec(env, jspec, &s) != 0) {
        spec_free(&s);
        return -1;
    }
    jclass cc = (*env)->GetObjectClass(env, jcfg);
    jclass sc = (*env)->GetObjectClass(env, jspec);
    if (s.slope == 0) {
        s.offset = (*env)->GetDoubleField(env, jcfg, (*env)->GetFieldID(env, cc, "offset", "D"));
        s.slope = (*env)->GetDoubleField(env, jcfg, (*env)->GetFieldID(env, cc, "slope", "D"));
    }
    double lowE = GET_F(jcfg, cc, "lowPeak"), highE = GET_F(jcfg, cc, "highPeak");
    double window = GET_F(jcfg, cc, "searchOffset"), level = GET_F(jcfg, cc, "widthHeight");
    if (level <= 0 || level >= 1) level = 0.5;
    double w1, w2;
    double c1 = find_peak(&s, lowE - window, lowE + window, level, &w1);
    double c2 = find_peak(&s, highE - window, highE + window, level, &w2);
    int status = 0;
    double slope = 0, offset = 0, fwhm = 0, countRate = 0;
    if (c1 < 0 || c2 < 0 || c2 <= c1) {
        status = -1; /* ECALIBRATION_PEAKS_NOT_FOUND */
    } else {
        slope = (highE - lowE) * 1000.0 / (c2 - c1); /* eV per channel */
        offset = lowE * 1000.0 - slope * c1;
        fwhm = w1 * slope;
        for (int i = 0; i < s.n; i++) countRate += s.counts[i];
        countRate /= s.live > 0 ? s.live : 1.0;
        jdoubleArray sr = (jdoubleArray)(*env)->GetObjectField(env, jcfg, (*env)->GetFieldID(env, cc, "slopeRange", "[D"));
        jdoubleArray orr = (jdoubleArray)(*env)->GetObjectField(env, jcfg, (*env)->GetFieldID(env, cc, "offsetRange", "[D"));
        double sRange[2] = {-INFINITY, INFINITY}, oRange[2] = {-INFINITY, INFINITY};
        read_double_array(env, sr, sRange, 2);
        read_double_array(env, orr, oRange, 2);
        double crNom = GET_F(jcfg, cc, "countRateNom"), crTol = GET_F(jcfg, cc, "countRateTolPercent");
        double fwNom = GET_F(jcfg, cc, "fwhmNom"), fwTol = GET_F(jcfg, cc, "fwhmTolEv");
        double slNom = GET_F(jcfg, cc, "slopeNom"), slTol = GET_F(jcfg, cc, "slopeTolPercent");
        double ofNom = GET_F(jcfg, cc, "offsetNom"), ofTol = GET_F(jcfg, cc, "offsetTolEv");
        if (crNom > 0 && fabs(countRate - crNom) * 100.0 / crNom > crTol) status = -2;
        else if (fwNom > 0 && fabs(fwhm - fwNom) > fwTol) status = -3;
        else if (slope < sRange[0] || slope > sRange[1] || (slNom > 0 && fabs(slope - slNom) * 100.0 / slNom > slTol)) status = -4;
        else if (offset < oRange[0] || offset > oRange[1] || (ofNom != 0 && fabs(offset - ofNom) > ofTol)) status = -5;
        SET_F(jcfg, cc, "slopeErr", slNom > 0 ? slope - slNom : 0);
        SET_F(jcfg, cc, "offsetErr", ofNom != 0 ? offset - ofNom : 0);
        SET_F(jcfg, cc, "countRate", countRate);
        SET_F(jcfg, cc, "fwhm", fwhm);
        if (status == 0) {
            (*env)->SetDoubleField(env, jcfg, (*env)->GetFieldID(env, cc, "slope", "D"), slope);
            (*env)->SetDoubleField(env, jcfg, (*env)->GetFieldID(env, cc, "offset", "D"), offset);
            (*env)->SetDoubleField(env, jspec, (*env)->GetFieldID(env, sc, "mEnergyCalSlope", "D"), slope);
            (*env)->SetDoubleField(env, jspec, (*env)->GetFieldID(env, sc, "mEnergyCalOffset", "D"), offset);
            jfieldID nf = (*env)->GetFieldID(env, cc, "numEnergyCals", "I");
            (*env)->SetIntField(env, jcfg, nf, (*env)->GetIntField(env, jcfg, nf) + 1);
        }
    }
    (*env)->SetIntField(env, jcfg, (*env)->GetFieldID(env, cc, "status", "I"), status);
    spec_free(&s);
    return status;
}

/* ------------------------------------------------------------------------------------------ */
/* fastfp.FPRateAlgorithm                                                                      */

typedef struct {
    int beam, z, line;
    double factor;
} Factor;

typedef struct {
    int nlines[MAXBEAMS];
    int lz[MAXBEAMS][MAXEL], lline[MAXBEAMS][MAXEL];
    int nrates[MAXBEAMS];
    double rates[MAXBEAMS][MAXEL], unc[MAXBEAMS][MAXEL];
    int nf;
    Factor f[MAXBEAMS * MAXEL];
    int nres;
    int rz[MAXEL];
    double rc[MAXEL], ru[MAXEL];
} Algo;

typedef struct {
    int beam, z, line;
    double rate, assay;
} CalPoint;

typedef struct {
    jobject algoRef; /* global reference to the FPRateAlgorithm */
    int n, cap;
    CalPoint *pts;
} AlgoCal;

static jfieldID ptr_field(JNIEnv *env, jobject o)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "mPtr", "J");
}

static Algo *algo_of(JNIEnv *env, jobject self)
{
    jfieldID fid = ptr_field(env, self);
    Algo *a = (Algo *)(intptr_t)(*env)->GetLongField(env, self, fid);
    if (!a) {
        a = calloc(1, sizeof(Algo));
        (*env)->SetLongField(env, self, fid, (jlong)(intptr_t)a);
    }
    return a;
}

static double algo_factor(const Algo *a, int beam, int z, int line)
{
    for (int i = 0; i < a->nf; i++)
        if (a->f[i].beam == beam && a->f[i].z == z && a->f[i].line == line) return a->f[i].factor;
    return 1.0;
}

static void algo_set_factor(Algo *a, int beam, int z, int line, double factor)
{
    for (int i = 0; i < a->nf; i++)
        if (a->f[i].beam == beam && a->f[i].z == z && a->f[i].line == line) {
            a->f[i].factor = factor;
            return;
        }
    if (a->nf < MAXBEAMS * MAXEL) a->f[a->nf++] = (Factor){beam, z, line, factor};
}

JNIEXPORT void JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithm_native_1finalize(JNIEnv *env, jobject self)
{
    jfieldID fid = ptr_field(env, self);
    free((Algo *)(intptr_t)(*env)->GetLongField(env, self, fid));
    (*env)->SetLongField(env, self, fid, 0);
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithm_loadFromConfigFile(JNIEnv *env, jobject self, jstring file)
{
    char *f = jstr_dup(env, file);
    char path[PATHLEN];
    if (!f) return -1;
    make_path(path, f);
    free(f);
    JV *cfg = jload(path);
    JV *beams = jget(cfg, "beams");
    if (!beams || beams->t != J_ARR) {
        jfree(cfg);
        return -1;
    }
    Algo *a = algo_of(env, self);
    for (int b = 0; b < beams->cnt && b < MAXBEAMS; b++) {
        JV *lines = jget(beams->items[b], "lines"), *all = jget(beams->items[b], "allLines");
        a->nlines[b] = 0;
        if (lines && lines->t == J_ARR) {
            for (int i = 0; i < lines->cnt && a->nlines[b] < MAXEL; i++) {
                JV *l = lines->items[i];
                if (l->t != J_ARR || l->cnt < 2 || l->items[0]->t != J_STR || l->items[1]->t != J_STR) continue;
                int z = z_of(l->items[0]->s), line = line_of(l->items[1]->s);
                if (z < 0 || line < 0) continue;
                a->lz[b][a->nlines[b]] = z;
                a->lline[b][a->nlines[b]++] = line;
            }
        } else if (all && all->t == J_ARR) {
            for (int i = 0; i < all->cnt && a->nlines[b] < MAXEL; i++) {
                if (all->items[i]->t != J_STR) continue;
                int z = z_of(all->items[i]->s);
                if (z < 0) continue;
                a->lz[b][a->nlines[b]] = z;
                a->lline[b][a->nlines[b]++] = z > 54 ? 2 : 0;
            }
        }
    }
    jfree(cfg);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithm_loadCalibrationFile(JNIEnv *env, jobject self, jstring file)
{
    char *f = jstr_dup(env, file);
    char path[PATHLEN];
    if (!f) return -1;
    make_path(path, f);
    free(f);
    JV *cal = jload(path);
    if (!cal) return -1;
    JV *factors = jget(cal, "factors");
    if (!factors || factors->t != J_ARR) {
        jfree(cal);
        return -2;
    }
    Algo *a = algo_of(env, self);
    a->nf = 0;
    for (int i = 0; i < factors->cnt; i++) {
        JV *o = factors->items[i];
        algo_set_factor(a, (int)jnumval(jget(o, "beam")), (int)jnumval(jget(o, "atomicNum")),
                        (int)jnumval(jget(o, "line")), jnumval(jget(o, "factor")));
    }
    jfree(cal);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithm_writeCalibrationFile(JNIEnv *env, jobject self, jstring file)
{
    char *f = jstr_dup(env, file);
    char path[PATHLEN];
    if (!f) return -1;
    make_path(path, f);
    free(f);
    Algo *a = algo_of(env, self);
    JV *cal = jnew(J_OBJ), *factors = jnew(J_ARR);
    for (int i = 0; i < a->nf; i++) {
        JV *o = jnew(J_OBJ);
        jadd(o, "beam", jinteger(a->f[i].beam));
        jadd(o, "atomicNum", jinteger(a->f[i].z));
        jadd(o, "element", jstr(symbol_of(a->f[i].z)));
        jadd(o, "line", jinteger(a->f[i].line));
        jadd(o, "factor", jnum(a->f[i].factor));
        jadd(factors, NULL, o);
    }
    jadd(cal, "factors", factors);
    int ret = jsave(path, cal);
    jfree(cal);
    return ret;
}

JNIEXPORT void JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithm_configLines(JNIEnv *env, jobject self, jint set, jobjectArray lines)
{
    if (set < 0 || set >= MAXBEAMS || !lines) return;
    Algo *a = algo_of(env, self);
    int n = (*env)->GetArrayLength(env, lines);
    a->nlines[set] = 0;
    for (int i = 0; i < n && a->nlines[set] < MAXEL; i++) {
        jobject l = (*env)->GetObjectArrayElement(env, lines, i);
        if (!l) continue;
        jclass lc = (*env)->GetObjectClass(env, l);
        a->lz[set][a->nlines[set]] = (*env)->GetIntField(env, l, (*env)->GetFieldID(env, lc, "atomicNum", "I"));
        a->lline[set][a->nlines[set]++] = (*env)->GetIntField(env, l, (*env)->GetFieldID(env, lc, "line", "I"));
    }
}

JNIEXPORT void JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithm_setRates(JNIEnv *env, jobject self, jint index, jfloat total, jfloatArray rates, jfloatArray unc, jboolean normalize)
{
    if (index < 0 || index >= MAXBEAMS) return;
    Algo *a = algo_of(env, self);
    a->nrates[index] = read_float_array(env, rates, a->rates[index], MAXEL);
    if (read_float_array(env, unc, a->unc[index], MAXEL) < a->nrates[index])
        memset(a->unc[index], 0, sizeof a->unc[index]);
}

/* concentrations of the set's lines: factor x rate, kept per element */
JNIEXPORT void JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithm_process(JNIEnv *env, jobject self, jint set)
{
    if (set < 0 || set >= MAXBEAMS) return;
    Algo *a = algo_of(env, self);
    int n = a->nlines[set] < a->nrates[set] ? a->nlines[set] : a->nrates[set];
    for (int i = 0; i < n; i++) {
        double factor = algo_factor(a, set, a->lz[set][i], a->lline[set][i]);
        int slot = -1;
        for (int k = 0; k < a->nres; k++)
            if (a->rz[k] == a->lz[set][i]) slot = k;
        if (slot < 0) {
            if (a->nres >= MAXEL) continue;
            slot = a->nres++;
        }
        a->rz[slot] = a->lz[set][i];
        a->rc[slot] = factor * a->rates[set][i];
        a->ru[slot] = factor * a->unc[set][i];
    }
}

JNIEXPORT jobject JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithm_getChemResult(JNIEnv *env, jobject self)
{
    Algo *a = algo_of(env, self);
    double pct[MAXEL], pctUnc[MAXEL];
    normalise(a->rc, a->ru, pct, pctUnc, a->nres);
    jclass cls = (*env)->FindClass(env, "com/jalradex/xrfnative/fastfp/FPChemResult");
    jobject r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "atomicNums", "[I"), new_int_array(env, a->rz, a->nres));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "percents", "[F"), new_float_array(env, pct, a->nres));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "percentUncertaintys", "[F"), new_float_array(env, pctUnc, a->nres));
    return r;
}

/* ------------------------------------------------------------------------------------------ */
/* fastfp.FPRateAlgorithmCalibration                                                           */

JNIEXPORT void JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithmCalibration_native_1finalize(JNIEnv *env, jobject self)
{
    jfieldID fid = ptr_field(env, self);
    AlgoCal *c = (AlgoCal *)(intptr_t)(*env)->GetLongField(env, self, fid);
    if (c) {
        if (c->algoRef) (*env)->DeleteGlobalRef(env, c->algoRef);
        free(c->pts);
        free(c);
    }
    (*env)->SetLongField(env, self, fid, 0);
}

JNIEXPORT jobject JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithmCalibration_create(JNIEnv *env, jclass cls, jobject algo)
{
    if (!algo) return NULL;
    algo_of(env, algo);
    jobject self = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    AlgoCal *c = calloc(1, sizeof(AlgoCal));
    c->algoRef = (*env)->NewGlobalRef(env, algo);
    (*env)->SetLongField(env, self, ptr_field(env, self), (jlong)(intptr_t)c);
    return self;
}

/* lineBeams gives each line's beam; counts are the lines' rates */
JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithmCalibration_addStandard(JNIEnv *env, jobject self, jstring name,
    jintArray atomicNums, jfloatArray values, jintArray lineBeams, jobjectArray lines, jfloatArray counts, jfloat integrationTime)
{
    AlgoCal *c = (AlgoCal *)(intptr_t)(*env)->GetLongField(env, self, ptr_field(env, self));
    if (!c || !lines) return -1;
    int az[MAXEL], beams[MAXBEAMS * MAXEL];
    double aw[MAXEL], rates[MAXBEAMS * MAXEL];
    int na = read_int_array(env, atomicNums, az, MAXEL);
    int nw = read_float_array(env, values, aw, MAXEL);
    if (nw < na) na = nw;
    int nl = (*env)->GetArrayLength(env, lines);
    if (nl > MAXBEAMS * MAXEL) nl = MAXBEAMS * MAXEL;
    if (read_int_array(env, lineBeams, beams, nl) < nl || read_float_array(env, counts, rates, nl) < nl) return -1;
    for (int i = 0; i < nl; i++) {
        jobject l = (*env)->GetObjectArrayElement(env, lines, i);
        if (!l) continue;
        jclass lc = (*env)->GetObjectClass(env, l);
        int z = (*env)->GetIntField(env, l, (*env)->GetFieldID(env, lc, "atomicNum", "I"));
        int line = (*env)->GetIntField(env, l, (*env)->GetFieldID(env, lc, "line", "I"));
        double assay = -1;
        for (int k = 0; k < na; k++)
            if (az[k] == z) assay = aw[k];
        if (assay < 0) continue;
        if (c->n == c->cap) {
            c->cap = c->cap ? c->cap * 2 : 64;
            c->pts = realloc(c->pts, sizeof(CalPoint) * c->cap);
        }
        c->pts[c->n++] = (CalPoint){beams[i], z, line, rates[i], assay};
    }
    return 0;
}

/* through-origin fit of assay against rate for every beam, element and line */
JNIEXPORT jint JNICALL Java_com_jalradex_xrfnative_fastfp_FPRateAlgorithmCalibration_computeFactors(JNIEnv *env, jobject self, jstring name)
{
    AlgoCal *c = (AlgoCal *)(intptr_t)(*env)->GetLongField(env, self, ptr_field(env, self));
    if (!c) return -1;
    Algo *a = algo_of(env, c->algoRef);
    int computed = 0;
    for (int i = 0; i < c->n; i++) {
        int seen = 0;
        for (int k = 0; k < i; k++)
            seen |= c->pts[k].beam == c->pts[i].beam && c->pts[k].z == c->pts[i].z && c->pts[k].line == c->pts[i].line;
        if (seen) continue;
        double sxy = 0, sxx = 0;
        for (int k = i; k < c->n; k++)
            if (c->pts[k].beam == c->pts[i].beam && c->pts[k].z == c->pts[i].z && c->pts[k].line == c->pts[i].line && c->pts[k].rate > 0) {
                sxy += c->pts[k].rate * c->pts[k].assay;
                sxx += c->pts[k].rate * c->pts[k].rate;
            }
        if (sxx <= 0) continue;
        algo_set_factor(a, c->pts[i].beam, c->pts[i].z, c->pts[i].line, sxy / sxx);
        computed++;
    }
    return computed > 0 ? 0 : -1;
}
