/*
 * Stand-in for the app's native library tally_ai (a local LLM runtime behind ai/LlamaBridge.kt), which
 * is not rebuilt here. It is built by the Maven build with the machine's gcc into target/native and
 * keeps the JNI surface that LlamaBridge declares:
 *  - nativeLoad opens a model only if the file exists and starts with the GGUF magic (else throws);
 *  - nativeGenerate answers from the prompt it is given and streams each piece through onNativeToken,
 *    honouring maxTokens, cancel and free. With a GBNF grammar the answer follows that grammar, filled
 *    from the words and numbers of the last user message (the alternative that message names, else the
 *    first). Without one it answers with the lines of the earlier prompt that hold figures and share
 *    words with the last user message, else restates that message. It holds no fixed reply;
 *  - nativeGenerateRows runs each prefix+suffix with its grammar and reports onNativeRowDone(done, total);
 *  - the vision calls open both files the same way and see nothing in the image (empty answer).
 * Text is handled as UTF-16 code units, as Java holds it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef unsigned short u16;

typedef struct {
    char *path;
    char *path2;
    long long bytes;
    volatile int cancel;
} Model;

/* ---------- growable UTF-16 buffer ---------- */

typedef struct {
    u16 *s;
    int n, cap;
} Buf;

static void buf_put(Buf *b, u16 c) {
    if (b->n + 1 >= b->cap) {
        b->cap = b->cap ? b->cap * 2 : 64;
        b->s = realloc(b->s, sizeof(u16) * b->cap);
    }
    b->s[b->n++] = c;
}

static void buf_add(Buf *b, const u16 *s, int n) {
    for (int i = 0; i < n; i++) buf_put(b, s[i]);
}

static int find(const u16 *s, int n, const char *pat, int from) {
    int m = (int)strlen(pat);
    for (int i = from; i + m <= n; i++) {
        int k = 0;
        while (k < m && s[i + k] == (u16)(unsigned char)pat[k]) k++;
        if (k == m) return i;
    }
    return -1;
}

static int rfind(const u16 *s, int n, const char *pat) {
    int m = (int)strlen(pat), last = -1;
    for (int i = 0; i + m <= n; i++) {
        int k = 0;
        while (k < m && s[i + k] == (u16)(unsigned char)pat[k]) k++;
        if (k == m) last = i;
    }
    return last;
}

static int contains(const u16 *s, int n, const u16 *p, int m) {
    if (m == 0) return 0;
    for (int i = 0; i + m <= n; i++)
        if (memcmp(s + i, p, sizeof(u16) * m) == 0) return 1;
    return 0;
}

static int is_digit(u16 c) { return c >= '0' && c <= '9'; }
static int is_alnum(u16 c) { return is_digit(c) || ((c | 32) >= 'a' && (c | 32) <= 'z'); }
static int is_cjk(u16 c) { return c >= 0x3400 && c <= 0x9FFF; }
static int is_word(u16 c) {
    return is_cjk(c) || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
}

/* ---------- the last user message and its words and numbers ---------- */

typedef struct {
    const u16 *s;   /* whole prompt */
    int n;
    int qs, qe;     /* last user message [qs, qe) */
} Prompt;

static void split_prompt(Prompt *p, const u16 *s, int n) {
    p->s = s;
    p->n = n;
    int at = rfind(s, n, "<|im_start|>user\n");
    if (at < 0) {
        p->qs = 0;
        p->qe = n;
        return;
    }
    p->qs = at + (int)strlen("<|im_start|>user\n");
    int end = find(s, n, "<|im_end|>", p->qs);
    p->qe = end < 0 ? n : end;
}

typedef struct {
    int start, len;
    int used;
} Item;

typedef struct {
    Item items[256];
    int count;
    const u16 *q;
} Items;

/* Numbers (digits with an optional decimal part) and words (runs of letters or Chinese characters);
 * a word right before a colon is a label and is left out. */
static void collect(Items *it, const u16 *q, int n) {
    it->count = 0;
    it->q = q;
    int i = 0;
    while (i < n && it->count < 256) {
        if (is_digit(q[i])) {
            int j = i;
            while (j < n && is_digit(q[j])) j++;
            if (j + 1 < n && q[j] == '.' && is_digit(q[j + 1])) {
                j++;
                while (j < n && is_digit(q[j])) j++;
            }
            it->items[it->count++] = (Item){i, j - i, 0};
            i = j;
        } else if (is_word(q[i])) {
            int j = i;
            while (j < n && is_word(q[j])) j++;
            int label = j < n && (q[j] == ':' || q[j] == 0xFF1A);
            if (!label) it->items[it->count++] = (Item){i, j - i, 0};
            i = j;
        } else {
            i++;
        }
    }
}

/* ---------- GBNF grammar ---------- */

enum { N_SEQ, N_ALT, N_LIT, N_CLASS, N_REF, N_REP };

typedef struct Node {
    int kind;
    struct Node **kids;
    int nkids;
    u16 *lit;       /* literal text, or class ranges as pairs */
    int len;
    int negated;
    int ref;
    int min, max;
} Node;

typedef struct {
    char name[64];
    Node *body;
} Rule;

typedef struct {
    const u16 *g;
    int n, i;
    Rule rules[256];
    int nrules;
    int bad;
} Grammar;

static Node *node(int kind) {
    Node *x = calloc(1, sizeof(Node));
    x->kind = kind;
    return x;
}

static void add_kid(Node *p, Node *k) {
    p->kids = realloc(p->kids, sizeof(Node *) * (p->nkids + 1));
    p->kids[p->nkids++] = k;
}

static void free_node(Node *x) {
    if (!x) return;
    for (int i = 0; i < x->nkids; i++) free_node(x->kids[i]);
    free(x->kids);
    free(x->lit);
    free(x);
}

static int name_char(u16 c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || is_digit(c) || c == '-' || c == '_';
}

/* Skips blanks and comments; newlines too unless [stop_at_newline]. */
static void skip(Grammar *g, int stop_at_newline) {
    while (g->i < g->n) {
        u16 c = g->g[g->i];
        if (c == '#') {
            while (g->i < g->n && g->g[g->i] != '\n') g->i++;
        } else if (c == ' ' || c == '\t' || c == '\r' || (c == '\n' && !stop_at_newline)) {
            g->i++;
        } else {
            break;
        }
    }
}

static int rule_index(Grammar *g, const char *name) {
    for (int i = 0; i < g->nrules; i++)
        if (strcmp(g->rules[i].name, name) == 0) return i;
    if (g->nrules >= 256) {
        g->bad = 1;
        return 0;
    }
    snprintf(g->rules[g->nrules].name, 64, "%s", name);
    g->rules[g->nrules].body = NULL;
    return g->nrules++;
}

static int read_name(Grammar *g, char *out) {
    int k = 0;
    while (g->i < g->n && name_char(g->g[g->i])) {
        if (k < 63) out[k++] = (char)g->g[g->i];
        g->i++;
    }
    out[k] = 0;
    return k;
}

static u16 hexval(Grammar *g, int digits) {
    int v = 0;
    for (int k = 0; k < digits && g->i < g->n; k++, g->i++) {
        u16 c = g->g[g->i];
        v = v * 16 + (is_digit(c) ? c - '0' : (c | 32) - 'a' + 10);
    }
    return (u16)v;
}

static u16 read_char(Grammar *g) {
    u16 c = g->g[g->i++];
    if (c != '\\' || g->i >= g->n) return c;
    c = g->g[g->i++];
    switch (c) {
        case 'n': return '\n';
        case 't': return '\t';
        case 'r': return '\r';
        case 'x': return hexval(g, 2);
        case 'u': return hexval(g, 4);
        default: return c;
    }
}

/* True when the text ahead is the start of the next rule ("name ::="). */
static int at_rule_start(Grammar *g) {
    int save = g->i;
    char name[64];
    skip(g, 0);
    int ok = read_name(g, name) > 0;
    if (ok) {
        skip(g, 0);
        ok = g->i + 2 < g->n && g->g[g->i] == ':' && g->g[g->i + 1] == ':' && g->g[g->i + 2] == '=';
    }
    g->i = save;
    return ok;
}

static Node *parse_alt(Grammar *g, int nested);

static Node *parse_seq(Grammar *g, int nested) {
    Node *seq = node(N_SEQ);
    for (;;) {
        skip(g, 1);
        if (g->i >= g->n) break;
        u16 c = g->g[g->i];
        if (c == '\n') {
            if (!nested && at_rule_start(g)) break;
            g->i++;
            continue;
        }
        if (c == '|' || c == ')') break;
        Node *item = NULL;
        if (c == '"') {
            g->i++;
            item = node(N_LIT);
            Buf b = {0};
            while (g->i < g->n && g->g[g->i] != '"') buf_put(&b, read_char(g));
            g->i++;
            item->lit = b.s;
            item->len = b.n;
        } else if (c == '[') {
            g->i++;
            item = node(N_CLASS);
            if (g->i < g->n && g->g[g->i] == '^') {
                item->negated = 1;
                g->i++;
            }
            Buf b = {0};
            while (g->i < g->n && g->g[g->i] != ']') {
                u16 lo = read_char(g), hi = lo;
                if (g->i + 1 < g->n && g->g[g->i] == '-' && g->g[g->i + 1] != ']') {
                    g->i++;
                    hi = read_char(g);
                }
                buf_put(&b, lo);
                buf_put(&b, hi);
            }
            g->i++;
            item->lit = b.s;
            item->len = b.n;
        } else if (c == '.') {
            g->i++;
            item = node(N_CLASS);
            item->negated = 1;
        } else if (c == '(') {
            g->i++;
            item = parse_alt(g, 1);
            skip(g, 0);
            if (g->i < g->n && g->g[g->i] == ')') g->i++;
            else g->bad = 1;
        } else if (name_char(c)) {
            char name[64];
            read_name(g, name);
            item = node(N_REF);
            item->ref = rule_index(g, name);
        } else {
            g->bad = 1;
            break;
        }
        /* postfix operators */
        for (;;) {
            if (g->i >= g->n) break;
            u16 p = g->g[g->i];
            int mn = -1, mx = -1;
            if (p == '?') { mn = 0; mx = 1; g->i++; }
            else if (p == '*') { mn = 0; mx = 64; g->i++; }
            else if (p == '+') { mn = 1; mx = 64; g->i++; }
            else if (p == '{') {
                g->i++;
                mn = 0;
                while (g->i < g->n && is_digit(g->g[g->i])) mn = mn * 10 + (g->g[g->i++] - '0');
                mx = mn;
                if (g->i < g->n && g->g[g->i] == ',') {
                    g->i++;
                    if (g->i < g->n && is_digit(g->g[g->i])) {
                        mx = 0;
                        while (g->i < g->n && is_digit(g->g[g->i])) mx = mx * 10 + (g->g[g->i++] - '0');
                    } else {
                        mx = mn + 64;
                    }
                }
                if (g->i < g->n && g->g[g->i] == '}') g->i++;
            } else break;
            Node *rep = node(N_REP);
            add_kid(rep, item);
            rep->min = mn;
            rep->max = mx;
            item = rep;
        }
        add_kid(seq, item);
    }
    return seq;
}

static Node *parse_alt(Grammar *g, int nested) {
    Node *alt = node(N_ALT);
    for (;;) {
        add_kid(alt, parse_seq(g, nested));
        skip(g, !nested);
        if (g->i < g->n && g->g[g->i] == '|') {
            g->i++;
            continue;
        }
        break;
    }
    return alt;
}

static void parse_grammar(Grammar *g, const u16 *s, int n) {
    memset(g, 0, sizeof(*g));
    g->g = s;
    g->n = n;
    for (;;) {
        skip(g, 0);
        if (g->i >= g->n || g->bad) break;
        char name[64];
        if (!read_name(g, name)) { g->bad = 1; break; }
        skip(g, 0);
        if (!(g->i + 2 < g->n && g->g[g->i] == ':' && g->g[g->i + 1] == ':' && g->g[g->i + 2] == '=')) {
            g->bad = 1;
            break;
        }
        g->i += 3;
        int r = rule_index(g, name);
        free_node(g->rules[r].body);
        g->rules[r].body = parse_alt(g, 0);
    }
    for (int i = 0; i < g->nrules; i++)
        if (!g->rules[i].body) g->bad = 1;
}

static void free_grammar(Grammar *g) {
    for (int i = 0; i < g->nrules; i++) free_node(g->rules[i].body);
}

/* ---------- generation that follows the grammar ---------- */

typedef struct {
    Grammar *g;
    Items *items;
    const u16 *q;
    int qn;
    const u16 *pending;   /* rest of the item being written out */
    int npending;
    int can_start;        /* a literal was written since the last item began */
    Buf out;
    int budget;
} Gen;

static int class_has(const Node *x, u16 c) {
    int in = 0;
    for (int i = 0; i + 1 < x->len; i += 2)
        if (c >= x->lit[i] && c <= x->lit[i + 1]) in = 1;
    return x->negated ? !in : in;
}

/* Can [x] begin with [c]? (*nullable set when it can also write nothing.) */
static int first_has(Gen *s, const Node *x, u16 c, int *nullable, int depth) {
    *nullable = 0;
    if (depth > 32) return 0;
    switch (x->kind) {
        case N_LIT:
            if (x->len == 0) { *nullable = 1; return 0; }
            return x->lit[0] == c;
        case N_CLASS:
            return class_has(x, c);
        case N_REF:
            return first_has(s, s->g->rules[x->ref].body, c, nullable, depth + 1);
        case N_REP: {
            int r = first_has(s, x->kids[0], c, nullable, depth + 1);
            if (x->min == 0) *nullable = 1;
            return r;
        }
        case N_ALT: {
            int any = 0, nul = 0;
            for (int i = 0; i < x->nkids; i++) {
                int kn;
                if (first_has(s, x->kids[i], c, &kn, depth + 1)) any = 1;
                if (kn) nul = 1;
            }
            *nullable = nul;
            return any;
        }
        case N_SEQ:
            for (int i = 0; i < x->nkids; i++) {
                int kn;
                if (first_has(s, x->kids[i], c, &kn, depth + 1)) return 1;
                if (!kn) return 0;
            }
            *nullable = 1;
            return 0;
    }
    return 0;
}

/* The first unused item whose first character [x] accepts, or -1. */
static int next_item(Gen *s, const Node *x) {
    for (int i = 0; i < s->items->count; i++) {
        Item *it = &s->items->items[i];
        int nul;
        if (!it->used && first_has(s, x, s->q[it->start], &nul, 0)) return i;
    }
    return -1;
}

/* Would [x] write something now, from the pending item or from a new one? */
static int wants(Gen *s, const Node *x) {
    int nul;
    if (s->npending > 0) return first_has(s, x, s->pending[0], &nul, 0);
    return s->can_start && next_item(s, x) >= 0;
}

static void emit(Gen *s, u16 c) {
    if (s->budget-- > 0) buf_put(&s->out, c);
}

/* The literal text an alternative begins with (for matching it against the user message). */
static const Node *lead_lit(Gen *s, const Node *x, int depth) {
    if (depth > 32) return NULL;
    if (x->kind == N_LIT) return x;
    if (x->kind == N_REF) return lead_lit(s, s->g->rules[x->ref].body, depth + 1);
    if ((x->kind == N_SEQ || x->kind == N_ALT) && x->nkids == 1) return lead_lit(s, x->kids[0], depth + 1);
    if (x->kind == N_SEQ && x->nkids > 0) return lead_lit(s, x->kids[0], depth + 1);
    return NULL;
}

static void gen(Gen *s, const Node *x, int depth) {
    if (depth > 64 || s->budget <= 0) return;
    switch (x->kind) {
        case N_LIT:
            for (int i = 0; i < x->len; i++) emit(s, x->lit[i]);
            if (x->len > 0 && s->npending >= x->len && memcmp(s->pending, x->lit, sizeof(u16) * x->len) == 0) {
                /* the literal is the next part of the item being written ("." in "30.5") */
                s->pending += x->len;
                s->npending -= x->len;
            } else if (x->len > 0) {
                s->can_start = 1;
                s->npending = 0;
            }
            break;
        case N_CLASS: {
            u16 c = 0;
            if (s->npending > 0 && class_has(x, s->pending[0])) {
                c = s->pending[0];
                s->pending++;
                s->npending--;
            } else {
                int k = s->can_start ? next_item(s, x) : -1;
                if (k >= 0) {
                    Item *it = &s->items->items[k];
                    it->used = 1;
                    s->can_start = 0;
                    c = s->q[it->start];
                    s->pending = s->q + it->start + 1;
                    s->npending = it->len - 1;
                } else {
                    /* nothing to fill from: the first character the class allows */
                    const char *pref = "0a-";
                    if (!x->negated && x->len > 0) c = x->lit[0];
                    else for (const char *p = pref; *p; p++) if (class_has(x, (u16)*p)) { c = (u16)*p; break; }
                    if (!c) c = ' ';
                }
            }
            emit(s, c);
            break;
        }
        case N_REF:
            gen(s, s->g->rules[x->ref].body, depth + 1);
            break;
        case N_SEQ:
            for (int i = 0; i < x->nkids; i++) gen(s, x->kids[i], depth + 1);
            break;
        case N_REP:
            for (int i = 0; i < x->max && s->budget > 0; i++) {
                if (i >= x->min && !wants(s, x->kids[0])) break;
                int before = s->out.n;
                gen(s, x->kids[0], depth + 1);
                if (i >= x->min && s->out.n == before) break;
            }
            break;
        case N_ALT: {
            const Node *pick = NULL;
            int best = 0;
            /* the alternative whose leading text the user message names (longest wins) */
            for (int i = 0; i < x->nkids; i++) {
                const Node *l = lead_lit(s, x->kids[i], 0);
                if (l && l->len > best && contains(s->q, s->qn, l->lit, l->len)) {
                    best = l->len;
                    pick = x->kids[i];
                }
            }
            /* else one that takes the pending or next item, else the first */
            if (!pick && (s->npending > 0 || s->can_start))
                for (int i = 0; i < x->nkids && !pick; i++)
                    if (lead_lit(s, x->kids[i], 0) == NULL && wants(s, x->kids[i])) pick = x->kids[i];
            if (!pick) pick = x->kids[0];
            gen(s, pick, depth + 1);
            break;
        }
    }
}

static int grammar_answer(Buf *out, const Prompt *p, const u16 *gr, int gn) {
    Grammar *g = malloc(sizeof(Grammar));
    parse_grammar(g, gr, gn);
    int root = -1;
    for (int i = 0; i < g->nrules; i++)
        if (strcmp(g->rules[i].name, "root") == 0) root = i;
    if (g->bad || root < 0) {
        free_grammar(g);
        free(g);
        return 0;
    }
    Items *items = malloc(sizeof(Items));
    collect(items, p->s + p->qs, p->qe - p->qs);
    Gen s = {0};
    s.g = g;
    s.items = items;
    s.q = p->s + p->qs;
    s.qn = p->qe - p->qs;
    s.can_start = 1;
    s.budget = 4096;
    gen(&s, g->rules[root].body, 0);
    buf_add(out, s.out.s, s.out.n);
    free(s.out.s);
    free(items);
    free_grammar(g);
    free(g);
    return 1;
}

/* ---------- free answer ---------- */

static int shared_pairs(const u16 *a, int an, const u16 *q, int qn) {
    int score = 0;
    for (int i = 0; i + 1 < qn; i++) {
        if (!(is_word(q[i]) || is_digit(q[i])) || !(is_word(q[i + 1]) || is_digit(q[i + 1]))) continue;
        if (contains(a, an, q + i, 2)) score++;
    }
    return score;
}

static void free_answer(Buf *out, const Prompt *p) {
    const u16 *q = p->s + p->qs;
    int qn = p->qe - p->qs;
    int before = p->qs;
    /* the lines before the last user message that hold a figure, ranked by the word pairs they share */
    int starts[512], lens[512], scores[512], nl = 0;
    int i = 0;
    while (i < before && nl < 512) {
        int j = i;
        while (j < before && p->s[j] != '\n') j++;
        /* a leading list number ("2. ") is no figure */
        int from = i;
        while (from < j && p->s[from] == ' ') from++;
        int mark = from;
        while (mark < j && is_digit(p->s[mark])) mark++;
        if (mark > from && mark < j && (p->s[mark] == '.' || p->s[mark] == 0x3001 || p->s[mark] == ')')) from = mark + 1;
        int has_digit = 0;
        for (int k = from; k < j; k++) if (is_digit(p->s[k])) has_digit = 1;
        int marker = find(p->s + i, j - i, "<|im_", 0) >= 0;
        if (has_digit && !marker) {
            int sc = shared_pairs(p->s + i, j - i, q, qn);
            if (sc > 0) {
                starts[nl] = i;
                lens[nl] = j - i;
                scores[nl] = sc;
                nl++;
            }
        }
        i = j + 1;
    }
    int keep[512] = {0}, kept = 0;
    for (int round = 0; round < 4 && round < nl; round++) {
        int best = -1;
        for (int k = 0; k < nl; k++)
            if (!keep[k] && (best < 0 || scores[k] > scores[best])) best = k;
        keep[best] = 1;
        kept++;
    }
    if (kept == 0) {
        /* nothing in the prompt answers it: restate the user's message */
        int a = 0, b = qn;
        while (a < b && (q[a] == ' ' || q[a] == '\n')) a++;
        while (b > a && (q[b - 1] == ' ' || q[b - 1] == '\n')) b--;
        buf_add(out, q + a, b - a);
        return;
    }
    int first = 1;
    for (int k = 0; k < nl; k++) {
        if (!keep[k]) continue;
        if (!first) buf_put(out, '\n');
        first = 0;
        int a = starts[k], n = lens[k];
        while (n > 0 && (p->s[a] == '-' || p->s[a] == ' ')) { a++; n--; }
        buf_add(out, p->s + a, n);
    }
}

/* ---------- streaming ---------- */

/* One piece: a run of up to 8 ASCII letters or digits, else one character. */
static int piece_len(const u16 *s, int n) {
    if (n <= 0) return 0;
    if (!is_alnum(s[0])) return 1;
    int k = 1;
    while (k < n && k < 8 && is_alnum(s[k])) k++;
    return k;
}

static jstring stream(JNIEnv *env, jclass bridge, Model *m, const Buf *answer, int max_tokens) {
    jmethodID on_token = (*env)->GetStaticMethodID(env, bridge, "onNativeToken", "(Ljava/lang/String;)V");
    if (!on_token) return NULL;
    struct timespec pause = {0, 1000000};
    int pos = 0, tokens = 0;
    while (pos < answer->n && tokens < max_tokens && !m->cancel) {
        int k = piece_len(answer->s + pos, answer->n - pos);
        jstring piece = (*env)->NewString(env, answer->s + pos, k);
        (*env)->CallStaticVoidMethod(env, bridge, on_token, piece);
        (*env)->DeleteLocalRef(env, piece);
        if ((*env)->ExceptionCheck(env)) return NULL;
        pos += k;
        tokens++;
        nanosleep(&pause, NULL);
    }
    return (*env)->NewString(env, answer->s, pos);
}

/* ---------- JNI ---------- */

static void throw_state(JNIEnv *env, const char *msg) {
    jclass ex = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (ex) (*env)->ThrowNew(env, ex, msg);
}

static long long gguf_size(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    char magic[4] = {0};
    size_t got = fread(magic, 1, 4, f);
    fseek(f, 0, SEEK_END);
    long long size = ftell(f);
    fclose(f);
    return got == 4 && memcmp(magic, "GGUF", 4) == 0 ? size : -1;
}

static char *utf(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static jlong open_model(JNIEnv *env, jstring path, jstring path2, jint ctx) {
    if (!path || ctx <= 0) {
        throw_state(env, "模型参数不对");
        return 0;
    }
    char *p = utf(env, path);
    long long size = gguf_size(p);
    char *p2 = path2 ? utf(env, path2) : NULL;
    if (size < 0 || (p2 && gguf_size(p2) < 0)) {
        char msg[1200];
        snprintf(msg, sizeof msg, "模型文件打不开：%s", size < 0 ? p : p2);
        free(p);
        free(p2);
        throw_state(env, msg);
        return 0;
    }
    Model *m = calloc(1, sizeof(Model));
    m->path = p;
    m->path2 = p2;
    m->bytes = size;
    return (jlong)(intptr_t)m;
}

static Model *model_of(JNIEnv *env, jlong handle) {
    if (handle == 0) throw_state(env, "模型还没有载入");
    return (Model *)(intptr_t)handle;
}

static void answer_to(Buf *out, JNIEnv *env, jstring prompt, jstring grammar) {
    const jchar *ps = (*env)->GetStringChars(env, prompt, NULL);
    int pn = (*env)->GetStringLength(env, prompt);
    Prompt p;
    split_prompt(&p, ps, pn);
    int done = 0;
    if (grammar) {
        const jchar *gs = (*env)->GetStringChars(env, grammar, NULL);
        int gn = (*env)->GetStringLength(env, grammar);
        if (gn > 0) done = grammar_answer(out, &p, gs, gn);
        (*env)->ReleaseStringChars(env, grammar, gs);
    }
    if (!done) free_answer(out, &p);
    (*env)->ReleaseStringChars(env, prompt, ps);
}

JNIEXPORT jlong JNICALL Java_plan_jiyiho_cn_tally_ai_LlamaBridge_nativeLoad(
    JNIEnv *env, jobject self, jstring path, jint ctx, jint threads) {
    return open_model(env, path, NULL, ctx);
}

JNIEXPORT jstring JNICALL Java_plan_jiyiho_cn_tally_ai_LlamaBridge_nativeGenerate(
    JNIEnv *env, jobject self, jlong handle, jstring prompt, jint max_tokens, jstring grammar, jfloat temperature) {
    Model *m = model_of(env, handle);
    if (!m) return NULL;
    m->cancel = 0;
    Buf answer = {0};
    answer_to(&answer, env, prompt, grammar);
    jclass bridge = (*env)->GetObjectClass(env, self);
    jstring result = stream(env, bridge, m, &answer, max_tokens);
    free(answer.s);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_plan_jiyiho_cn_tally_ai_LlamaBridge_nativeGenerateRows(
    JNIEnv *env, jobject self, jlong handle, jstring prefix, jobjectArray suffixes, jobjectArray grammars,
    jint max_tokens) {
    Model *m = model_of(env, handle);
    if (!m) return NULL;
    m->cancel = 0;
    jclass bridge = (*env)->GetObjectClass(env, self);
    jmethodID on_row = (*env)->GetStaticMethodID(env, bridge, "onNativeRowDone", "(II)V");
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    if (!on_row || !string_class) return NULL;
    int total = (*env)->GetArrayLength(env, suffixes);
    int ngrammars = grammars ? (*env)->GetArrayLength(env, grammars) : 0;
    jstring empty = (*env)->NewStringUTF(env, "");
    jobjectArray rows = (*env)->NewObjectArray(env, total, string_class, empty);
    const jchar *pre = (*env)->GetStringChars(env, prefix, NULL);
    int pren = (*env)->GetStringLength(env, prefix);
    for (int i = 0; i < total && !m->cancel; i++) {
        jstring suffix = (jstring)(*env)->GetObjectArrayElement(env, suffixes, i);
        const jchar *su = (*env)->GetStringChars(env, suffix, NULL);
        int sun = (*env)->GetStringLength(env, suffix);
        Buf whole = {0};
        buf_add(&whole, pre, pren);
        buf_add(&whole, su, sun);
        (*env)->ReleaseStringChars(env, suffix, su);
        jstring prompt = (*env)->NewString(env, whole.s, whole.n);
        free(whole.s);
        jstring grammar = i < ngrammars ? (jstring)(*env)->GetObjectArrayElement(env, grammars, i) : NULL;
        Buf answer = {0};
        answer_to(&answer, env, prompt, grammar);
        jstring row = stream(env, bridge, m, &answer, max_tokens);
        free(answer.s);
        if (!row) break;
        (*env)->SetObjectArrayElement(env, rows, i, row);
        (*env)->DeleteLocalRef(env, row);
        (*env)->DeleteLocalRef(env, prompt);
        (*env)->DeleteLocalRef(env, suffix);
        if (grammar) (*env)->DeleteLocalRef(env, grammar);
        (*env)->CallStaticVoidMethod(env, bridge, on_row, i + 1, total);
        if ((*env)->ExceptionCheck(env)) break;
    }
    (*env)->ReleaseStringChars(env, prefix, pre);
    return rows;
}

JNIEXPORT void JNICALL Java_plan_jiyiho_cn_tally_ai_LlamaBridge_nativeCancel(JNIEnv *env, jobject self, jlong handle) {
    if (handle) ((Model *)(intptr_t)handle)->cancel = 1;
}

static void free_model(jlong handle) {
    Model *m = (Model *)(intptr_t)handle;
    if (!m) return;
    free(m->path);
    free(m->path2);
    free(m);
}

JNIEXPORT void JNICALL Java_plan_jiyiho_cn_tally_ai_LlamaBridge_nativeFree(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}

JNIEXPORT jstring JNICALL Java_plan_jiyiho_cn_tally_ai_LlamaBridge_nativeModelDesc(
    JNIEnv *env, jobject self, jlong handle) {
    Model *m = model_of(env, handle);
    if (!m) return NULL;
    char desc[1200];
    snprintf(desc, sizeof desc, "tally_ai stand-in: %s (%lld bytes)", m->path, m->bytes);
    return (*env)->NewStringUTF(env, desc);
}

JNIEXPORT jlong JNICALL Java_plan_jiyiho_cn_tally_ai_LlamaBridge_nativeVisionLoad(
    JNIEnv *env, jobject self, jstring text_path, jstring mmproj_path, jint ctx, jint threads) {
    return open_model(env, text_path, mmproj_path, ctx);
}

JNIEXPORT jstring JNICALL Java_plan_jiyiho_cn_tally_ai_LlamaBridge_nativeVisionAsk(
    JNIEnv *env, jobject self, jlong handle, jstring image_path, jstring prompt, jint max_tokens) {
    if (!model_of(env, handle)) return NULL;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_plan_jiyiho_cn_tally_ai_LlamaBridge_nativeVisionFree(JNIEnv *env, jobject self, jlong handle) {
    free_model(handle);
}
