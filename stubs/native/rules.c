/*
 * Stand-in for the native rules engine of libvpnforwarder (the natives of SdkVpnRules): a small
 * Adblock Plus-format matcher. Network rules (`||`, `|`, `*`, `^`, `@@`) answer checkUrl, with
 * the options `third-party` (against the referer's host), `domain=` (the referer's host,
 * subdomains included), the resource types (script, image, stylesheet, object, xmlhttprequest,
 * subdocument, ping, media, font, websocket, other; against the type passed in), their `~` forms
 * and `match-case`; a rule with any other option (popup, csp, redirect, document, ...) is not
 * applied. Regex rules (`/.../`) are matched as plain patterns. Element-hiding rules (`##`, `#@#`)
 * answer hiddenSelectors. One engine per process, shared by every SdkVpnRules instance under one
 * lock.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <pthread.h>

typedef struct {
    char *text;     /* the original line, trimmed */
    char *pattern;  /* network: pattern, lower-case unless match-case; cosmetic: lower-case domain list */
    char *selector; /* cosmetic only */
    int exception;
    int list;       /* index into ids */
    /* network options: `domain=` list, 1 third-party only / -1 first-party only, type bits */
    char *domains;
    int third_party, match_case;
    unsigned types, not_types;
} Rule;

typedef struct {
    Rule *v;
    size_t n, cap;
} Rules;

static Rules net, css;
static char **ids;
static size_t n_ids;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const char *type_names[] = {"script", "image", "stylesheet", "object", "xmlhttprequest", "subdocument",
                                   "ping", "media", "font", "websocket", "other", NULL};

static char *lower_dup(const char *s, size_t len) {
    char *d = malloc(len + 1);
    for (size_t i = 0; i < len; i++) d[i] = (char) tolower((unsigned char) s[i]);
    d[len] = 0;
    return d;
}

static void push(Rules *r, Rule rule) {
    if (r->n == r->cap) {
        r->cap = r->cap ? r->cap * 2 : 256;
        r->v = realloc(r->v, r->cap * sizeof(Rule));
    }
    r->v[r->n++] = rule;
}

/* `^`: anything but a letter, a digit or one of `_-.%` (non-ASCII bytes are not separators). */
static int is_sep(unsigned char c) {
    return c < 0x80 && !isalnum(c) && c != '_' && c != '-' && c != '.' && c != '%';
}

/* Matches pattern p at the start of s: `*` any run, `^` a separator or the end, final `|` the end. */
static int match_here(const char *p, const char *s) {
    while (*p) {
        if (*p == '*') {
            while (*p == '*') p++;
            for (;; s++) {
                if (match_here(p, s)) return 1;
                if (!*s) return 0;
            }
        }
        if (*p == '|' && !p[1]) return !*s;
        if (*p == '^' && !*s) {
            p++;
            continue;
        }
        if (*p == '^' ? !is_sep((unsigned char) *s) : *p != *s) return 0;
        p++;
        s++;
    }
    return 1;
}

/* The host of a lower-case URL is url[*hs, *he): after "://" (if any) up to `/ ? # :`. */
static void url_host(const char *url, size_t *hs, size_t *he) {
    const char *scheme = strstr(url, "://");
    *hs = scheme ? (size_t) (scheme + 3 - url) : 0;
    *he = *hs + strcspn(url + *hs, "/?#:");
}

static int rule_matches(const char *p, const char *url, size_t hs, size_t he) {
    if (p[0] == '|' && p[1] == '|') {
        /* `||`: the rest starts at the host or at a label boundary inside it */
        for (size_t i = hs; i < he; i++) {
            if ((i == hs || url[i - 1] == '.') && match_here(p + 2, url + i)) return 1;
        }
        return 0;
    }
    if (p[0] == '|') return match_here(p + 1, url);
    if (*p != '*' && *p != '^') {
        for (const char *s = strchr(url, *p); s; s = strchr(s + 1, *p)) {
            if (match_here(p, s)) return 1;
        }
        return 0;
    }
    for (const char *s = url;; s++) {
        if (match_here(p, s)) return 1;
        if (!*s) return 0;
    }
}

/* Host equals d or is a subdomain of it. */
static int host_in(const char *host, size_t hl, const char *d, size_t dl) {
    return dl && dl <= hl && !memcmp(host + hl - dl, d, dl) && (dl == hl || host[hl - dl - 1] == '.');
}

/* A domain list ("a.com,~b.a.com", or `|`-separated) applies to the host; an empty list applies everywhere. */
static int domains_apply(const char *domains, const char *host, size_t hl) {
    int included = 0, has_included = 0;
    for (const char *d = domains; *d;) {
        size_t len = strcspn(d, ",|");
        int negated = *d == '~';
        if (host_in(host, hl, d + negated, len - negated)) {
            if (negated) return 0;
            included = 1;
        }
        has_included |= !negated && len;
        d += len + (d[len] != 0);
    }
    return included || !has_included;
}

static unsigned type_bit(const char *name, size_t len) {
    for (int i = 0; type_names[i]; i++) {
        if (strlen(type_names[i]) == len && !strncmp(type_names[i], name, len)) return 1u << i;
    }
    return 0;
}

/* Reads lower-case `$options` into the rule; 0 when one of them is not honoured here. */
static int parse_options(const char *o, Rule *r) {
    while (*o) {
        size_t len = strcspn(o, ",");
        int negated = *o == '~';
        const char *name = o + negated;
        size_t nl = len - negated;
        unsigned bit = type_bit(name, nl);
        if (bit) {
            *(negated ? &r->not_types : &r->types) |= bit;
        } else if (nl == 11 && !strncmp(name, "third-party", 11)) {
            r->third_party = negated ? -1 : 1;
        } else if (!negated && nl == 10 && !strncmp(name, "match-case", 10)) {
            r->match_case = 1;
        } else if (!negated && !r->domains && nl > 7 && !strncmp(name, "domain=", 7)) {
            r->domains = strndup(name + 7, nl - 7);
        } else {
            return 0;
        }
        o += len + (o[len] == ',');
    }
    return 1;
}

/* The rule's options allow a request of this type to the host from a page on the referer's host. */
static int options_apply(const Rule *r, const char *host, size_t hl, const char *ref, size_t rl, unsigned type) {
    if ((r->types && !(r->types & type)) || (r->not_types & type)) return 0;
    if (r->domains && !domains_apply(r->domains, ref, rl)) return 0;
    /* no referer counts as first-party */
    int third = rl && !host_in(host, hl, ref, rl) && !host_in(ref, rl, host, hl);
    return !r->third_party || third == (r->third_party > 0);
}

/* Finds `##`, `#@#` (and the extended `#?#`, `#$#`, `#@?#`, `#@$#`, which are skipped). */
static const char *cosmetic_sep(const char *line, int *exception, int *extended, const char **selector) {
    for (const char *p = strchr(line, '#'); p; p = strchr(p + 1, '#')) {
        const char *q = p + 1;
        *exception = *q == '@';
        q += *exception;
        *extended = *q == '?' || *q == '$';
        q += *extended;
        if (*q == '#') {
            *selector = q + 1;
            return p;
        }
    }
    return NULL;
}

static void add_line(char *line, int list) {
    int exception, extended;
    const char *selector;
    if (!*line || *line == '!' || *line == '[') return;
    const char *sep = cosmetic_sep(line, &exception, &extended, &selector);
    if (sep) {
        if (extended || !*selector) return;
        push(&css, (Rule) {strdup(line), lower_dup(line, sep - line), strdup(selector), exception, list});
        return;
    }
    exception = !strncmp(line, "@@", 2);
    const char *start = line + 2 * exception;
    const char *options = strrchr(start, '$');
    size_t len = options ? (size_t) (options - start) : strlen(start);
    if (!len) return;
    Rule rule = {NULL, NULL, NULL, exception, list};
    char *opts = options ? lower_dup(options + 1, strlen(options + 1)) : NULL;
    int honoured = !opts || parse_options(opts, &rule);
    free(opts);
    if (!honoured) {
        free(rule.domains);
        return;
    }
    rule.text = strdup(line);
    rule.pattern = rule.match_case ? strndup(start, len) : lower_dup(start, len);
    push(&net, rule);
}

static void free_rules(Rules *r) {
    for (size_t i = 0; i < r->n; i++) {
        free(r->v[i].text);
        free(r->v[i].pattern);
        free(r->v[i].selector);
        free(r->v[i].domains);
    }
    r->n = 0;
}

JNIEXPORT void JNICALL
Java_co_gallevex_adblock_sdk_rules_SdkVpnRules_clearRules(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    free_rules(&net);
    free_rules(&css);
    for (size_t i = 0; i < n_ids; i++) free(ids[i]);
    n_ids = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_co_gallevex_adblock_sdk_rules_SdkVpnRules_loadRules(JNIEnv *env, jobject thiz, jstring jid, jstring jtext) {
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    pthread_mutex_lock(&lock);
    int list = 0;
    while (list < (int) n_ids && strcmp(ids[list], id)) list++;
    if (list == (int) n_ids) {
        ids = realloc(ids, (n_ids + 1) * sizeof(char *));
        ids[n_ids++] = strdup(id);
    }
    (*env)->ReleaseStringUTFChars(env, jid, id);

    const char *utf = (*env)->GetStringUTFChars(env, jtext, NULL);
    char *text = strdup(utf), *save = NULL;
    (*env)->ReleaseStringUTFChars(env, jtext, utf);
    for (char *line = strtok_r(text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        while (isspace((unsigned char) *line)) line++;
        char *end = line + strlen(line);
        while (end > line && isspace((unsigned char) end[-1])) *--end = 0;
        add_line(line, list);
    }
    pthread_mutex_unlock(&lock);
    free(text);
}

static void add_string(JNIEnv *env, jobject list, jmethodID add, const char *s) {
    jstring js = (*env)->NewStringUTF(env, s);
    (*env)->CallBooleanMethod(env, list, add, js);
    (*env)->DeleteLocalRef(env, js);
}

JNIEXPORT jobject JNICALL
Java_co_gallevex_adblock_sdk_rules_SdkVpnRules_checkUrl(JNIEnv *env, jobject thiz, jstring jurl, jstring referer, jstring type) {
    const char *utf = (*env)->GetStringUTFChars(env, jurl, NULL);
    char *raw = strdup(utf), *url = lower_dup(utf, strlen(utf));
    (*env)->ReleaseStringUTFChars(env, jurl, utf);
    size_t hs, he, rs, re;
    url_host(url, &hs, &he);
    utf = (*env)->GetStringUTFChars(env, referer, NULL);
    char *ref = lower_dup(utf, strlen(utf));
    (*env)->ReleaseStringUTFChars(env, referer, utf);
    url_host(ref, &rs, &re);
    utf = (*env)->GetStringUTFChars(env, type, NULL);
    unsigned type_mask = type_bit(utf, strlen(utf));
    (*env)->ReleaseStringUTFChars(env, type, utf);

    jclass array_list = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID init = (*env)->GetMethodID(env, array_list, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, array_list, "add", "(Ljava/lang/Object;)Z");
    jobject found[2] = {(*env)->NewObject(env, array_list, init), (*env)->NewObject(env, array_list, init)};
    jobject rule_ids = (*env)->NewObject(env, array_list, init);

    pthread_mutex_lock(&lock);
    /* matched[0] blocking rules, matched[1] exceptions; a text seen twice is reported once */
    Rule **matched[2] = {malloc(sizeof(Rule *) * (net.n + 1)), malloc(sizeof(Rule *) * (net.n + 1))};
    size_t n_matched[2] = {0, 0};
    char *used = calloc(n_ids + 1, 1);
    for (size_t i = 0; i < net.n; i++) {
        Rule *r = &net.v[i];
        if (!options_apply(r, url + hs, he - hs, ref + rs, re - rs, type_mask) ||
            !rule_matches(r->pattern, r->match_case ? raw : url, hs, he)) continue;
        used[r->list] = 1;
        size_t k = 0;
        while (k < n_matched[r->exception] && strcmp(matched[r->exception][k]->text, r->text)) k++;
        if (k < n_matched[r->exception]) continue;
        matched[r->exception][n_matched[r->exception]++] = r;
        add_string(env, found[r->exception], add, r->text);
    }
    for (size_t i = 0; i < n_ids; i++) {
        if (used[i]) add_string(env, rule_ids, add, ids[i]);
    }
    pthread_mutex_unlock(&lock);
    jboolean block = n_matched[0] > 0 && n_matched[1] == 0;
    free(matched[0]);
    free(matched[1]);
    free(used);
    free(url);
    free(raw);
    free(ref);

    jclass result = (*env)->FindClass(env, "co/gallevex/adblock/sdk/rules/CheckResult");
    jmethodID ctor = (*env)->GetMethodID(env, result, "<init>",
                                         "(ZLjava/util/List;Ljava/util/List;Ljava/util/List;)V");
    return (*env)->NewObject(env, result, ctor, block, found[0], found[1], rule_ids);
}

static int by_text(const void *a, const void *b) {
    return strcmp(*(const char *const *) a, *(const char *const *) b);
}

JNIEXPORT jobjectArray JNICALL
Java_co_gallevex_adblock_sdk_rules_SdkVpnRules_hiddenSelectors(JNIEnv *env, jobject thiz, jstring jurl) {
    const char *utf = (*env)->GetStringUTFChars(env, jurl, NULL);
    char *url = lower_dup(utf, strlen(utf));
    (*env)->ReleaseStringUTFChars(env, jurl, utf);
    size_t hs, he;
    url_host(url, &hs, &he);

    pthread_mutex_lock(&lock);
    /* selectors applying to the host (hide[0]) and the exceptions applying to it (hide[1]) */
    const char **hide[2] = {malloc(sizeof(char *) * (css.n + 1)), malloc(sizeof(char *) * (css.n + 1))};
    size_t n[2] = {0, 0};
    for (size_t i = 0; i < css.n; i++) {
        Rule *r = &css.v[i];
        if (domains_apply(r->pattern, url + hs, he - hs)) hide[r->exception][n[r->exception]++] = r->selector;
    }
    qsort(hide[0], n[0], sizeof(char *), by_text);
    qsort(hide[1], n[1], sizeof(char *), by_text);
    size_t kept = 0;
    for (size_t i = 0; i < n[0]; i++) {
        if (kept && !strcmp(hide[0][kept - 1], hide[0][i])) continue;
        if (bsearch(&hide[0][i], hide[1], n[1], sizeof(char *), by_text)) continue;
        hide[0][kept++] = hide[0][i];
    }

    jobjectArray out = (*env)->NewObjectArray(env, (jsize) kept, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (size_t i = 0; i < kept; i++) {
        jstring s = (*env)->NewStringUTF(env, hide[0][i]);
        (*env)->SetObjectArrayElement(env, out, (jsize) i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&lock);
    free(hide[0]);
    free(hide[1]);
    free(url);
    return out;
}
