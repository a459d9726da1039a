/*
 * Stand-in for the app's native input-method engine library libgcinimclient (and, through
 * ts_edit.c, for libts_edit). It is written from the Java callers only and implements every
 * `native` method of Gcin, GcinTools, PhraseLearn, PhraseEdit, Sim2TradActivity, InmdListEdit and
 * GcinIMESettingsActivity as plain exported Java_* functions. libts_edit.so carries no code of its
 * own: it has this library as a DT_NEEDED dependency (rpath $ORIGIN), and the JVM finds the Java_*
 * symbols through the dependency, so either library works when loaded first or alone and the
 * engine state exists once per process.
 *
 * Data files (all plain UTF-8 text; the files folder comes from setGcinFile/setGcinFileTs).
 * A table named N is read from <files>/N, else from the pristine copy <files>/table/N; the engine
 * never writes into table/. In every file an empty line or a line starting with '#' is ignored, a
 * line starting with '%' is a header "%name value", and any other line is "key<TAB>value" (a
 * line without a TAB is a key with an empty value).
 *
 *  pho.tab2, pho-huge.tab2 (phonetic table; the huge one is used when config/phonetic_huge_tab
 *    is 1 and it exists): "reading<TAB>chars", the reading in bopomofo in the order initial,
 *    medial, final, tone mark (ˊ ˇ ˋ ˙; first tone has no mark), chars the characters of that
 *    reading in candidate order.  e.g. "ㄋㄧˇ<TAB>你妳擬"
 *  <kbm>.kbm (phonetic key map named by config/phonetic-keyboard: zo, et, et26, hsu, pho21,
 *    pinyin-no-tone): headers "%layout n" (Gcin.new_kbd_layout of its keyboard) and
 *    "%mode key|slot|cycle|pinyin"; lines "k<TAB>symbols" give the bopomofo symbol(s) of the
 *    ASCII key k (they also label the key through kbd_map_arr). key: one symbol per key. slot: of
 *    several symbols the first whose place (initial < medial < final < tone) comes after the last
 *    filled place is taken, and ㄐㄑㄒ/ㄓㄔㄕ are swapped to fit the medial. cycle: the same key
 *    again within config/pho21_dur ms replaces its symbol by the key's next one. pinyin: a-z are
 *    collected as a pinyin syllable, space converts it through pin-juyin.xlt and lists the
 *    characters of all tones. A tone key or space (first tone) completes a reading.
 *  pin-juyin.xlt: "pinyin<TAB>bopomofo without tone".
 *  <name>.gtab (table input method): first line "%gtab <name>" (the name, without spaces, is what
 *    InmdListEdit.gtabCname returns); headers "%layout n" (default 13), "%selkey keys" (default
 *    1234567890), "%key k label" (the label of key k, shown on the key and in the edit row);
 *    lines "keys<TAB>text", one per candidate, in order. <files>/<name>.gtab.append (written by
 *    GtabAppendEdit from gtab_append_example) adds lines of the same form to that table.
 *  gtab.list (as InmdListEdit reads it): "name key fname png" separated by spaces; fname "!TSIN"
 *    is the phonetic input method, other fnames are .gtab tables. config/default-input-method
 *    names the fname used at start.
 *  tsin32 (user phrases): "phrase<TAB>reading reading ..." (one reading per character); a
 *    phonetic candidate list ends with the phrases whose first reading is that of a candidate;
 *  en-american (user English words): one word or phrase per line. In English mode every key
 *    still goes to the field as typed; the letters of the word being typed are kept, and the
 *    words of en-american that begin with them (case-insensitive) are the candidates, the first
 *    highlighted when config/en_pre_select is 1 (default). Picking one (tap or selection key)
 *    types the rest of the word; a key that is not a letter (space, punctuation, Enter,
 *    Backspace, cursor keys) ends the word;
 *  tsin-contrib.txt, en-contrib.txt: contributed phrases (PhraseEdit types 1 and 3) in the same
 *    forms; saving in those types adds them to tsin32 / en-american.
 *  tsin32.idx, en-american.idx: the number of lines of the phrase file, rewritten with it.
 *  s2t.dat, t2s.dat: "from<TAB>to", a character or a phrase; conversion takes the longest match.
 *  phrase-ctrl.table: "k<TAB>text": Ctrl+k types text.
 *  *.src (GcinTools Export/Import): lines of tsin32 (with a TAB) or of en-american (without).
 *  user_*.txt belong to Java (UserSymbolFile) and are not read here.
 *
 * Voice (config/phonetic-speak 1): each phonetic key plays <ogg dir>/ogg/<hex>.ogg, where hex is
 * the 4-digit lower-case code point of the bopomofo symbol it typed (e.g. ㄅ = 3105.ogg, ˇ =
 * 02c7.ogg), through Gcin.audioPlayer when that file exists.
 *
 * Contributed phrases (PhraseEdit.tsDownload): HTTP/1.0 GET of http://downloads.example/contrib/
 * tsin.txt (type 1) or .../contrib/en.txt (type 3), lines in the forms above, merged into the
 * contrib file. The host is resolved by the system resolver (getaddrinfo), not by the JVM's hosts
 * mapping; the file config/ts-download-host ("host" or "host:port") overrides downloads.example:80.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <unistd.h>
#include <fcntl.h>
#include <errno.h>
#include <poll.h>
#include <time.h>
#include <pthread.h>
#include <sys/socket.h>
#include <netdb.h>

/* ---------- strings ---------- */

typedef struct { char *p; int n, cap; } Sb;

static void sb_addn(Sb *b, const char *s, int n)
{
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2 + 16;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}

static void sb_add(Sb *b, const char *s) { sb_addn(b, s, strlen(s)); }
static void sb_clear(Sb *b) { b->n = 0; if (b->p) b->p[0] = 0; }
static const char *sb_s(Sb *b) { return b->p ? b->p : ""; }

static int u8dec(const char *s, int *cp)
{
	const unsigned char *u = (const unsigned char *)s;
	if (u[0] < 0x80) { *cp = u[0]; return 1; }
	if ((u[0] & 0xe0) == 0xc0 && u[1]) { *cp = (u[0] & 0x1f) << 6 | (u[1] & 0x3f); return 2; }
	if ((u[0] & 0xf0) == 0xe0 && u[1] && u[2]) { *cp = (u[0] & 0x0f) << 12 | (u[1] & 0x3f) << 6 | (u[2] & 0x3f); return 3; }
	if ((u[0] & 0xf8) == 0xf0 && u[1] && u[2] && u[3]) { *cp = (u[0] & 0x07) << 18 | (u[1] & 0x3f) << 12 | (u[2] & 0x3f) << 6 | (u[3] & 0x3f); return 4; }
	*cp = 0xfffd;
	return 1;
}

static int u8enc(int cp, char *o)
{
	if (cp < 0x80) { o[0] = cp; return 1; }
	if (cp < 0x800) { o[0] = 0xc0 | cp >> 6; o[1] = 0x80 | (cp & 0x3f); return 2; }
	if (cp < 0x10000) { o[0] = 0xe0 | cp >> 12; o[1] = 0x80 | (cp >> 6 & 0x3f); o[2] = 0x80 | (cp & 0x3f); return 3; }
	o[0] = 0xf0 | cp >> 18; o[1] = 0x80 | (cp >> 12 & 0x3f); o[2] = 0x80 | (cp >> 6 & 0x3f); o[3] = 0x80 | (cp & 0x3f);
	return 4;
}

static void sb_cp(Sb *b, int cp) { char t[4]; sb_addn(b, t, u8enc(cp, t)); }

static int u8len(const char *s)
{
	int n = 0, cp;
	while (*s) { s += u8dec(s, &cp); n++; }
	return n;
}

/* Java string -> malloc'd UTF-8 (NULL for null), through UTF-16 so any character survives. */
static char *jtou(JNIEnv *e, jstring js)
{
	if (!js) return NULL;
	int n = (*e)->GetStringLength(e, js), i;
	const jchar *c = (*e)->GetStringChars(e, js, NULL);
	Sb b = {0};
	sb_add(&b, "");
	for (i = 0; i < n; i++) {
		int cp = c[i];
		if (cp >= 0xd800 && cp < 0xdc00 && i + 1 < n && c[i + 1] >= 0xdc00 && c[i + 1] < 0xe000)
			cp = 0x10000 + ((cp - 0xd800) << 10) + (c[++i] - 0xdc00);
		sb_cp(&b, cp);
	}
	(*e)->ReleaseStringChars(e, js, c);
	return b.p;
}

static jchar *u16(const char *s, int *len)
{
	int k = 0, cp;
	jchar *u = malloc((strlen(s) + 1) * sizeof(jchar));
	while (*s) {
		s += u8dec(s, &cp);
		if (cp >= 0x10000) {
			cp -= 0x10000;
			u[k++] = 0xd800 + (cp >> 10);
			u[k++] = 0xdc00 + (cp & 0x3ff);
		} else
			u[k++] = cp;
	}
	*len = k;
	return u;
}

static jstring utoj(JNIEnv *e, const char *s)
{
	int k;
	if (!s) return NULL;
	jchar *u = u16(s, &k);
	jstring r = (*e)->NewString(e, u, k);
	free(u);
	return r;
}

/* ---------- files ---------- */

static char g_dir[1024], g_ogg[1024];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct { char *k, *v; } KV;
typedef struct { KV *a; int n, cap; KV *h; int hn, hcap; } Tab;

static void kv_push(KV **a, int *n, int *cap, const char *k, int kl, const char *v, int vl)
{
	if (*n >= *cap) {
		*cap = *cap * 2 + 32;
		*a = realloc(*a, *cap * sizeof(KV));
	}
	(*a)[*n].k = strndup(k, kl);
	(*a)[*n].v = strndup(v, vl);
	(*n)++;
}

static void tab_add(Tab *t, const char *k, const char *v) { kv_push(&t->a, &t->n, &t->cap, k, strlen(k), v, strlen(v)); }

static void tab_del(Tab *t, int i)
{
	free(t->a[i].k);
	free(t->a[i].v);
	memmove(t->a + i, t->a + i + 1, (t->n - i - 1) * sizeof(KV));
	t->n--;
}

static void tab_free(Tab *t)
{
	int i;
	for (i = 0; i < t->n; i++) { free(t->a[i].k); free(t->a[i].v); }
	for (i = 0; i < t->hn; i++) { free(t->h[i].k); free(t->h[i].v); }
	free(t->a);
	free(t->h);
	memset(t, 0, sizeof(*t));
}

static const char *tab_hdr(Tab *t, const char *name)
{
	int i;
	for (i = 0; i < t->hn; i++)
		if (!strcmp(t->h[i].k, name)) return t->h[i].v;
	return NULL;
}

static int tab_find(Tab *t, const char *k, const char *v)
{
	int i;
	for (i = 0; i < t->n; i++)
		if (!strcmp(t->a[i].k, k) && (!v || !strcmp(t->a[i].v, v))) return i;
	return -1;
}

static void tab_parse(Tab *t, const char *p)
{
	while (*p) {
		const char *e = strchr(p, '\n'), *q;
		int l = e ? e - p : (int)strlen(p);
		while (l > 0 && p[l - 1] == '\r') l--;
		if (l > 0 && p[0] == '%') {
			int a = 1;
			while (a < l && p[a] != ' ' && p[a] != '\t') a++;
			int b = a;
			while (b < l && (p[b] == ' ' || p[b] == '\t')) b++;
			kv_push(&t->h, &t->hn, &t->hcap, p + 1, a - 1, p + b, l - b);
		} else if (l > 0 && p[0] != '#') {
			q = memchr(p, '\t', l);
			if (q)
				kv_push(&t->a, &t->n, &t->cap, p, q - p, q + 1, l - (q - p) - 1);
			else
				kv_push(&t->a, &t->n, &t->cap, p, l, "", 0);
		}
		if (!e) break;
		p = e + 1;
	}
}

static char *slurp(const char *path)
{
	FILE *f = fopen(path, "rb");
	if (!f) return NULL;
	Sb b = {0};
	char buf[4096];
	int r;
	sb_add(&b, "");
	while ((r = fread(buf, 1, sizeof buf, f)) > 0) sb_addn(&b, buf, r);
	fclose(f);
	return b.p;
}

static int tab_load_path(Tab *t, const char *path)
{
	char *s = slurp(path);
	if (!s) return 0;
	tab_parse(t, s);
	free(s);
	return 1;
}

/* <files>/name, else <files>/table/name; 0 when neither exists. */
static int fpath(char *out, const char *name)
{
	snprintf(out, 1100, "%s/%s", g_dir, name);
	if (access(out, R_OK) == 0) return 1;
	snprintf(out, 1100, "%s/table/%s", g_dir, name);
	return access(out, R_OK) == 0;
}

static int tab_load(Tab *t, const char *name)
{
	char p[1100];
	return fpath(p, name) && tab_load_path(t, p);
}

/* User file: written in the files root only, with its .idx holding the line count. */
static void tab_save(Tab *t, const char *name, const char *idx)
{
	char p[1100];
	int i;
	snprintf(p, sizeof p, "%s/%s", g_dir, name);
	FILE *f = fopen(p, "w");
	if (!f) return;
	for (i = 0; i < t->n; i++)
		fprintf(f, *t->a[i].v ? "%s\t%s\n" : "%s%s\n", t->a[i].k, t->a[i].v);
	fclose(f);
	if (!idx) return;
	snprintf(p, sizeof p, "%s/%s", g_dir, idx);
	if ((f = fopen(p, "w"))) { fprintf(f, "%d\n", t->n); fclose(f); }
}

static int cfg_s(const char *key, char *out, int sz, const char *def)
{
	char p[1100];
	snprintf(p, sizeof p, "%s/config/%s", g_dir, key);
	char *s = slurp(p), *q = s;
	snprintf(out, sz, "%s", def);
	if (!s) return 0;
	while (*q) {
		int l = strcspn(q, "\r\n");
		if (l > 0) {
			snprintf(out, sz, "%.*s", l, q);
			free(s);
			return 1;
		}
		q += strspn(q, "\r\n");
	}
	free(s);
	return 0;
}

static int cfg_i(const char *key, int def)
{
	char b[64], *end;
	if (!cfg_s(key, b, sizeof b, "")) return def;
	long v = strtol(b, &end, 10);
	return end == b ? def : (int)v;
}

/* ---------- shared tables ---------- */

static Tab pho, tsin, en_t, s2t_t, t2s_t;
static int pho_ok, tsin_ok, s2t_ok, t2s_ok;

static void ensure_pho(void)
{
	if (pho_ok) return;
	tab_free(&pho);
	if (!(cfg_i("phonetic_huge_tab", 0) > 0 && tab_load(&pho, "pho-huge.tab2")))
		tab_load(&pho, "pho.tab2");
	pho_ok = 1;
}

static void ensure_tsin(void)
{
	if (tsin_ok) return;
	tab_free(&tsin);
	tab_load(&tsin, "tsin32");
	tab_free(&en_t);
	tab_load(&en_t, "en-american");
	tsin_ok = 1;
}

static Tab *conv_tab(int t2s)
{
	Tab *t = t2s ? &t2s_t : &s2t_t;
	int *ok = t2s ? &t2s_ok : &s2t_ok;
	if (!*ok) {
		tab_free(t);
		tab_load(t, t2s ? "t2s.dat" : "s2t.dat");
		*ok = 1;
	}
	return t;
}

/* Longest-match replacement through s2t.dat or t2s.dat. */
static void convert(Sb *o, const char *s, int t2s)
{
	Tab *t = conv_tab(t2s);
	int i, cp;
	while (*s) {
		int best = -1, bl = 0;
		for (i = 0; i < t->n; i++) {
			int l = strlen(t->a[i].k);
			if (l > bl && !strncmp(s, t->a[i].k, l)) { best = i; bl = l; }
		}
		if (best >= 0) {
			sb_add(o, t->a[best].v);
			s += bl;
		} else {
			int l = u8dec(s, &cp);
			sb_addn(o, s, l);
			s += l;
		}
	}
}

/* Readings of the character c (UTF-8) from the phonetic table, joined by sep. */
static int pho_readings(const char *c, Sb *o, const char *sep)
{
	int i, n = 0, cl = strlen(c);
	ensure_pho();
	for (i = 0; i < pho.n; i++) {
		const char *v = pho.a[i].v;
		int cp;
		while (*v) {
			int l = u8dec(v, &cp);
			if (l == cl && !strncmp(v, c, l)) {
				if (n++) sb_add(o, sep);
				sb_add(o, pho.a[i].k);
				break;
			}
			v += l;
		}
	}
	return n;
}

static int is_cjk(int cp) { return (cp >= 0x3400 && cp < 0xa000) || (cp >= 0xf900 && cp < 0xfb00) || cp >= 0x20000; }

/* ---------- engine state (Gcin) ---------- */

enum { IM_PHO, IM_PINYIN, IM_GTAB };
enum { KM_KEY, KM_SLOT, KM_CYCLE };

typedef struct { char name[64], file[128]; int ok; } Inmd;
typedef struct { char s[8]; char rd[40]; } Item;
typedef struct { char *s, *rd; } Cand;

static int opened, need_reload;
static Inmd inmd[30];
static int inmdN, cur_im, im_type, layout;
static Tab kbm_t, gtab, ctrl_t, xlt;
static int kb[128][6], kbn[128], km_mode;
static char gt_lab[128][24], gt_key[128];
static char selkeys[32];

static struct {
	int seln, single, sb, sb_phy, speak, cand_key, no_tone, dur, esc_clear, auto_right, disp_codes, toggle, en_pre;
	char defim[128], kbm[64], selpho[32];
} C;

static int ph[4], ph_done, ph_lastkey, ph_lastidx, ph_lastslot;
static long ph_lastms;
static char ks[16], en_w[64];
static int ksN;
static Cand *cand;
static int candN, candCap, cand_cur;
static char **single;
static int singleN;
static Item B[250];
static int BN, bc;
static int english, full, gb, last_flag, im_switch_open, shift_alone, kbd_dirty;
static char *last_commit, key_codes[128];
static int show_codes;	/* a tap past the end shows key_codes in the end slot until the next call */
static Sb out;

static long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

static void read_cfg(void)
{
	C.seln = cfg_i("gcin-screen-seln", 10);
	if (C.seln < 1) C.seln = 1;
	if (C.seln > 30) C.seln = 30;
	C.single = cfg_i("single-char-cand", 1) > 0;
	C.sb = cfg_i("sb", 1) > 0;
	C.sb_phy = cfg_i("sbClosedForPhy", 1) > 0;
	C.speak = cfg_i("phonetic-speak", 0) > 0;
	C.cand_key = cfg_i("phy_kbd_disp_cand_key", 1) > 0;
	C.no_tone = cfg_i("pho_no_tone", 1) > 0;
	C.dur = cfg_i("pho21_dur", 450);
	C.esc_clear = cfg_i("gcin-escape_clear-edit-buffer", 0) > 0;
	C.auto_right = cfg_i("gcin-buffer-select-char-auto-right", 1) > 0;
	C.disp_codes = cfg_i("gtab-disp-key-codes", 1) > 0;
	C.toggle = cfg_i("tsin-chinese-english-toggle_key", 4);
	C.en_pre = cfg_i("en_pre_select", 1) > 0;
	cfg_s("default-input-method", C.defim, sizeof C.defim, "!TSIN");
	cfg_s("phonetic-keyboard", C.kbm, sizeof C.kbm, "zo");
	cfg_s("phonetic-sel-key", C.selpho, sizeof C.selpho, "123456789");
}

static void read_list(void)
{
	char p[1100], *s, *q;
	inmdN = 0;
	if (!fpath(p, "gtab.list") || !(s = slurp(p))) return;
	for (q = strtok(s, "\n"); q && inmdN < 30; q = strtok(NULL, "\n")) {
		char n[64], k[16], f[128];
		if (sscanf(q, "%63s %15s %127s", n, k, f) < 3) continue;
		Inmd *m = &inmd[inmdN++];
		snprintf(m->name, sizeof m->name, "%s", n);
		snprintf(m->file, sizeof m->file, "%s", f);
		m->ok = strchr(f, '!') || fpath(p, f);
	}
	free(s);
}

static void clear_cands(void)
{
	int i;
	for (i = 0; i < candN; i++) { free(cand[i].s); free(cand[i].rd); }
	candN = cand_cur = 0;
}

static void add_cand(const char *s, int l, const char *rd)
{
	int i;
	for (i = 0; i < candN; i++)
		if ((int)strlen(cand[i].s) == l && !strncmp(cand[i].s, s, l)) return;
	if (candN >= candCap) {
		candCap = candCap * 2 + 64;
		cand = realloc(cand, candCap * sizeof(Cand));
	}
	cand[candN].s = strndup(s, l);
	cand[candN].rd = strdup(rd);
	candN++;
}

static void clear_single(void)
{
	int i;
	for (i = 0; i < singleN; i++) free(single[i]);
	singleN = 0;
}

static void clear_pending(void)
{
	memset(ph, 0, sizeof ph);
	ph_done = ph_lastkey = 0;
	ksN = 0;
	ks[0] = en_w[0] = 0;
	clear_cands();
}

static int pending(void)
{
	if (im_type == IM_PHO) return ph[0] || ph[1] || ph[2] || ph[3] || ph_done;
	return ksN > 0;
}

static void load_kbm(void)
{
	char n[128];
	int i;
	tab_free(&kbm_t);
	memset(kbn, 0, sizeof kbn);
	snprintf(n, sizeof n, "%s.kbm", C.kbm);
	if (!tab_load(&kbm_t, n)) tab_load(&kbm_t, "zo.kbm");
	const char *m = tab_hdr(&kbm_t, "mode"), *l = tab_hdr(&kbm_t, "layout");
	km_mode = KM_KEY;
	im_type = IM_PHO;
	if (m && !strcmp(m, "slot")) km_mode = KM_SLOT;
	if (m && !strcmp(m, "cycle")) km_mode = KM_CYCLE;
	if (m && !strcmp(m, "pinyin")) im_type = IM_PINYIN;
	layout = l ? atoi(l) : 4;
	for (i = 0; i < kbm_t.n; i++) {
		unsigned char k = kbm_t.a[i].k[0];
		const char *v = kbm_t.a[i].v;
		if (k >= 128 || kbm_t.a[i].k[1]) continue;
		while (*v && kbn[k] < 6) v += u8dec(v, &kb[k][kbn[k]++]);
	}
	snprintf(selkeys, sizeof selkeys, "%s", C.selpho);
	if (im_type == IM_PINYIN) {
		tab_free(&xlt);
		tab_load(&xlt, "pin-juyin.xlt");
	}
}

static int load_gtab(const char *f)
{
	char p[1400];
	int i;
	tab_free(&gtab);
	if (!tab_load(&gtab, f)) return 0;
	snprintf(p, sizeof p, "%s/%s.append", g_dir, f);
	tab_load_path(&gtab, p);
	memset(gt_key, 0, sizeof gt_key);
	memset(gt_lab, 0, sizeof gt_lab);
	for (i = 0; i < gtab.hn; i++) {
		const char *v = gtab.h[i].v;
		unsigned char k = v[0];
		if (strcmp(gtab.h[i].k, "key") || k >= 128 || !k) continue;
		gt_key[k] = 1;
		v++;
		while (*v == ' ' || *v == '\t') v++;
		snprintf(gt_lab[k], sizeof gt_lab[k], "%s", v);
	}
	for (i = 0; i < gtab.n; i++) {
		const unsigned char *k = (const unsigned char *)gtab.a[i].k;
		for (; *k; k++) if (*k < 128) gt_key[*k] = 1;
	}
	const char *s = tab_hdr(&gtab, "selkey"), *l = tab_hdr(&gtab, "layout");
	snprintf(selkeys, sizeof selkeys, "%s", s ? s : "1234567890");
	layout = l ? atoi(l) : 13;
	im_type = IM_GTAB;
	return 1;
}

/* Switch to entry i of gtab.list (-1: the phonetic input method). 0 when its table is missing. */
static int load_im(int i)
{
	if (i >= 0 && i < inmdN && !strchr(inmd[i].file, '!')) {
		if (!inmd[i].ok || !load_gtab(inmd[i].file)) return 0;
	} else {
		load_kbm();
		ensure_pho();
	}
	cur_im = i;
	clear_pending();
	key_codes[0] = 0;
	kbd_dirty = 1;
	return 1;
}

static int find_im(const char *f)
{
	int i;
	for (i = 0; i < inmdN; i++)
		if (!strcmp(inmd[i].file, f)) return i;
	return -1;
}

static void engine_load(void)
{
	char old[128];
	snprintf(old, sizeof old, "%s", C.defim);
	read_cfg();
	read_list();
	pho_ok = tsin_ok = s2t_ok = t2s_ok = 0;
	tab_free(&ctrl_t);
	tab_load(&ctrl_t, "phrase-ctrl.table");
	int i = find_im(C.defim);
	if (opened && !strcmp(old, C.defim) && cur_im < inmdN)
		i = cur_im;
	if (!load_im(i) && !load_im(find_im("!TSIN")))
		load_im(-1);
}

static void enter(void)
{
	show_codes = 0;
	sb_clear(&out);
	sb_add(&out, "");
	if (need_reload) {
		need_reload = 0;
		engine_load();
	}
}

/* ---------- output ---------- */

static void out_add(const char *s)
{
	if (gb) convert(&out, s, 1);
	else sb_add(&out, s);
}

/* The text committed since the input started, its last 30 characters (GetsbSave). */
static void set_last(const char *s)
{
	Sb b = {0};
	char *p;
	int cp;
	sb_add(&b, last_commit ? last_commit : "");
	sb_add(&b, s);
	for (p = b.p; u8len(p) > 30;) p += u8dec(p, &cp);
	free(last_commit);
	last_commit = strdup(p);
	free(b.p);
}

static void b_insert(const char *s, const char *rd)
{
	int cp;
	while (*s && BN < 250) {
		int l = u8dec(s, &cp), rl = strcspn(rd, " ");
		memmove(B + bc + 1, B + bc, (BN - bc) * sizeof(Item));
		snprintf(B[bc].s, sizeof B[bc].s, "%.*s", l, s);
		snprintf(B[bc].rd, sizeof B[bc].rd, "%.*s", rl, rd);
		if (rd[rl]) rd += rl + 1;
		BN++;
		bc++;
		s += l;
	}
}

static void b_text(Sb *o)
{
	int i;
	for (i = 0; i < BN; i++) sb_add(o, B[i].s);
}

/* Labels of the keys that type s in the current table, for Gcin.gtab_key_codes. */
static void set_key_codes(const char *s)
{
	int i;
	key_codes[0] = 0;
	if (im_type != IM_GTAB || !C.disp_codes) return;
	for (i = 0; i < gtab.n; i++)
		if (!strcmp(gtab.a[i].v, s)) {
			const unsigned char *k = (const unsigned char *)gtab.a[i].k;
			for (; *k; k++) {
				int l = strlen(key_codes);
				snprintf(key_codes + l, sizeof key_codes - l, "%s", *k < 128 && gt_lab[*k][0] ? gt_lab[*k] : (char[]){*k, 0});
			}
			return;
		}
}

static void pick(int i)
{
	if (i < 0 || i >= candN) return;
	char *s = strdup(cand[i].s), *rd = strdup(cand[i].rd);
	if (english)
		out_add(s + strlen(en_w));
	else if (BN == 0) {
		out_add(s);
		set_last(s);
	} else
		b_insert(s, rd);
	set_key_codes(s);
	clear_pending();
	free(s);
	free(rd);
}

/* Everything pending goes to the output: the shown candidate, then the edit buffer. */
static void flush_all(void)
{
	if (candN && !english) pick(cand_cur);
	clear_pending();
	if (BN) {
		Sb t = {0};
		sb_add(&t, "");
		b_text(&t);
		out_add(t.p);
		set_last(t.p);
		free(t.p);
	}
	BN = bc = 0;
	clear_single();
}

/* ---------- phonetic ---------- */

static int slot_of(int cp)
{
	if (cp >= 0x3105 && cp <= 0x3119) return 0;
	if (cp >= 0x3127 && cp <= 0x3129) return 1;
	if (cp >= 0x311a && cp <= 0x3126) return 2;
	if (cp == 0x2ca || cp == 0x2c7 || cp == 0x2cb || cp == 0x2d9) return 3;
	return -1;
}

static void ph_str(Sb *o)
{
	int i;
	for (i = 0; i < 4; i++) if (ph[i]) sb_cp(o, ph[i]);
}

static void cands_of_reading(const char *rd)
{
	int i, cp;
	for (i = 0; i < pho.n; i++)
		if (!strcmp(pho.a[i].k, rd)) {
			const char *v = pho.a[i].v;
			while (*v) {
				int l = u8dec(v, &cp);
				add_cand(v, l, rd);
				v += l;
			}
		}
}

/* Readings whose toneless part is base, first tone first. */
static void cands_all_tones(const char *base)
{
	static const char *tones[] = {"", "ˊ", "ˇ", "ˋ", "˙"};
	int t;
	char rd[64];
	for (t = 0; t < 5; t++) {
		snprintf(rd, sizeof rd, "%s%s", base, tones[t]);
		cands_of_reading(rd);
	}
}

/* User phrases (tsin32) whose first reading is that of a character candidate follow the characters. */
static void phrase_cands(void)
{
	int i, j, nc = candN;
	ensure_tsin();
	for (j = 0; j < tsin.n; j++) {
		const char *v = tsin.a[j].v;
		int l = strcspn(v, " ");
		if (u8len(tsin.a[j].k) < 2) continue;
		for (i = 0; i < nc; i++)
			if ((int)strlen(cand[i].rd) == l && !strncmp(cand[i].rd, v, l)) {
				add_cand(tsin.a[j].k, strlen(tsin.a[j].k), v);
				break;
			}
	}
}

static void pho_lookup(void)
{
	Sb r = {0};
	sb_add(&r, "");
	clear_cands();
	ensure_pho();
	if (im_type == IM_PINYIN) {
		int i = tab_find(&xlt, ks, NULL);
		if (i >= 0) cands_all_tones(xlt.a[i].v);
	} else {
		ph_str(&r);
		cands_of_reading(r.p);
		if (!candN && !ph[3] && C.no_tone) cands_all_tones(r.p);
	}
	free(r.p);
	phrase_cands();
}

static void speak(JNIEnv *e, jobject g, int cp)
{
	char p[1200];
	if (!C.speak || !g_ogg[0]) return;
	snprintf(p, sizeof p, "%s/ogg/%04x.ogg", g_ogg, cp);
	if (access(p, R_OK)) return;
	jclass c = (*e)->GetObjectClass(e, g);
	jmethodID m = (*e)->GetMethodID(e, c, "audioPlayer", "(Ljava/lang/String;)V");
	if (m) {
		jstring s = utoj(e, p);
		(*e)->CallVoidMethod(e, g, m, s);
		(*e)->DeleteLocalRef(e, s);
	}
	if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
}

static void ph_normalize(void)
{
	static const int jqx[] = {0x3110, 0x3111, 0x3112}, zcs[] = {0x3113, 0x3114, 0x3115};
	int i, iy = ph[1] == 0x3127 || ph[1] == 0x3129;
	for (i = 0; i < 3; i++) {
		if (ph[0] == jqx[i] && (ph[1] || ph[2] || ph[3]) && !iy) ph[0] = zcs[i];
		else if (ph[0] == zcs[i] && iy) ph[0] = jqx[i];
	}
}

static int pho_key(JNIEnv *e, jobject g, int k)
{
	int n = kbn[k], idx = 0, cp, s, i;
	long t = now_ms();
	if (km_mode == KM_CYCLE && k == ph_lastkey && t - ph_lastms < C.dur && n > 1) {
		idx = (ph_lastidx + 1) % n;
		ph[ph_lastslot] = 0;
		if (ph_lastslot == 3) ph_done = 0;
	} else {
		if (ph_done && candN) pick(cand_cur);
		int last = -1;
		for (i = 0; i < 4; i++) if (ph[i]) last = i;
		for (i = 0; i < n; i++)
			if (slot_of(kb[k][i]) > last) { idx = i; break; }
	}
	cp = kb[k][idx];
	s = slot_of(cp);
	if (s < 0) return 1;
	if (s == 3 && !ph[0] && !ph[1] && !ph[2]) return 1;
	ph[s] = cp;
	if (km_mode == KM_SLOT) ph_normalize();
	ph_lastkey = k;
	ph_lastms = t;
	ph_lastidx = idx;
	ph_lastslot = s;
	speak(e, g, cp);
	if (s == 3) ph_done = 1;
	if (ph_done) pho_lookup();
	return 1;
}

static void ph_back(void)
{
	int i;
	for (i = 3; i >= 0; i--) if (ph[i]) { ph[i] = 0; break; }
	ph_done = 0;
	ph_lastkey = 0;
	clear_cands();
}

/* ---------- gtab ---------- */

static int gt_prefix(const char *k)
{
	int i, l = strlen(k);
	for (i = 0; i < gtab.n; i++)
		if (!strncmp(gtab.a[i].k, k, l)) return 1;
	return 0;
}

static void gt_lookup(void)
{
	int i;
	clear_cands();
	for (i = 0; i < gtab.n; i++)
		if (!strcmp(gtab.a[i].k, ks)) add_cand(gtab.a[i].v, strlen(gtab.a[i].v), "");
}

static int gt_keyin(int k)
{
	char t[16];
	snprintf(t, sizeof t, "%s%c", ks, k);
	if (candN && !gt_prefix(t)) {
		pick(cand_cur);
		snprintf(t, sizeof t, "%c", k);
	}
	if (strlen(t) >= sizeof ks) return 1;
	strcpy(ks, t);
	ksN = strlen(ks);
	gt_lookup();
	return 1;
}

/* ---------- Java fields ---------- */

static jfieldID fid(JNIEnv *e, jobject o, const char *n, const char *sig)
{
	if ((*e)->ExceptionCheck(e)) return NULL;
	jclass c = (*e)->GetObjectClass(e, o);
	jfieldID f = (*e)->GetFieldID(e, c, n, sig);
	(*e)->DeleteLocalRef(e, c);
	return f;
}

static void set_i(JNIEnv *e, jobject o, const char *n, int v)
{
	jfieldID f = fid(e, o, n, "I");
	if (f) (*e)->SetIntField(e, o, f, v);
}

static void set_z(JNIEnv *e, jobject o, const char *n, int v)
{
	jfieldID f = fid(e, o, n, "Z");
	if (f) (*e)->SetBooleanField(e, o, f, v ? JNI_TRUE : JNI_FALSE);
}

static void set_s(JNIEnv *e, jobject o, const char *n, const char *v)
{
	jfieldID f = fid(e, o, n, "Ljava/lang/String;");
	if (!f) return;
	jstring s = utoj(e, v);
	(*e)->SetObjectField(e, o, f, s);
	if (s) (*e)->DeleteLocalRef(e, s);
}

static jobjectArray get_arr(JNIEnv *e, jobject o, const char *n, const char *sig, int *len)
{
	jfieldID f = fid(e, o, n, sig);
	*len = 0;
	if (!f) return NULL;
	jobjectArray a = (*e)->GetObjectField(e, o, f);
	if (a) *len = (*e)->GetArrayLength(e, a);
	return a;
}

static void put_s(JNIEnv *e, jobjectArray a, int i, const char *v)
{
	jstring s = utoj(e, v);
	(*e)->SetObjectArrayElement(e, a, i, s);
	if (s) (*e)->DeleteLocalRef(e, s);
}

static int page_start(void) { return cand_cur / C.seln * C.seln; }

static void sync_fields(JNIEnv *e, jobject g)
{
	int i, len, N = (BN || pending() || show_codes) ? BN + 1 : 0;
	Sb t = {0};
	jobjectArray a = get_arr(e, g, "preedit_strs", "[Ljava/lang/String;", &len);
	if (N > len) N = len;
	for (i = 0; a && i < N; i++) {
		sb_clear(&t);
		sb_add(&t, "");
		if (i < BN) sb_add(&t, B[i].s);
		else if (show_codes) sb_add(&t, key_codes);
		else if (im_type == IM_PHO) ph_str(&t);
		else if (im_type == IM_PINYIN) sb_add(&t, ks);
		else for (const unsigned char *k = (const unsigned char *)ks; *k; k++)
			sb_add(&t, *k < 128 && gt_lab[*k][0] ? gt_lab[*k] : (char[]){*k, 0});
		if (!t.n) sb_add(&t, " ");
		put_s(e, a, i, t.p);
	}
	set_i(e, g, "preedit_strsN", N);
	set_i(e, g, "cursor_pos", bc);

	int st = page_start(), n = candN - st;
	if (n > C.seln) n = C.seln;
	if (n < 0) n = 0;
	a = get_arr(e, g, "sele_strs", "[Ljava/lang/String;", &len);
	if (n > len) n = len;
	int prefix = C.cand_key && !(last_flag & 1);
	for (i = 0; a && i < n; i++) {
		sb_clear(&t);
		sb_add(&t, "");
		if (prefix) { char c[2] = {i < (int)strlen(selkeys) ? selkeys[i] : ' ', 0}; sb_add(&t, c); }
		sb_add(&t, cand[st + i].s);
		put_s(e, a, i, t.p);
	}
	set_i(e, g, "sele_strsN", n);
	set_i(e, g, "pho_menu_idx", n && (C.en_pre || !english) ? cand_cur - st : -1);
	int sb = C.sb && !(C.sb_phy && (last_flag & 2));
	set_i(e, g, "sele_win_flags", (st > 0 ? 1 : 0) | (st + n < candN ? 2 : 0) | (n ? 8 : 0) | (sb ? 32 : 0));

	a = get_arr(e, g, "single_char_cand_strs", "[Ljava/lang/String;", &len);
	n = singleN < len ? singleN : len;
	for (i = 0; a && i < n; i++) put_s(e, a, i, single[i]);
	set_i(e, g, "single_char_cand_strsN", n);

	set_s(e, g, "gtab_key_codes", key_codes);
	sb_clear(&t);
	sb_add(&t, "");
	b_text(&t);
	set_s(e, g, "pre_app", t.p);
	set_s(e, g, "forwardKey_ret_str", sb_s(&out));
	set_z(e, g, "tsin_pho_mode", !english);
	set_z(e, g, "gb_output", gb);
	set_i(e, g, "new_kbd_layout", layout);
	set_i(e, g, "in_method", cur_im);
	free(t.p);

	if (kbd_dirty && !(*e)->ExceptionCheck(e)) {
		a = get_arr(e, g, "kbd_map_arr", "[Lcom/brarinor/gcinfree/Gcin$KBD_MAP_ENT;", &len);
		int m = 0, k;
		for (k = 1; a && k < 128 && m < len; k++) {
			char lab[32] = "";
			if (im_type == IM_PHO) {
				int l = 0;
				for (i = 0; i < kbn[k]; i++) l += u8enc(kb[k][i], lab + l);
				lab[l] = 0;
			} else if (im_type == IM_GTAB)
				snprintf(lab, sizeof lab, "%s", gt_lab[k]);
			if (!lab[0]) continue;
			jobject o = (*e)->GetObjectArrayElement(e, a, m);
			if (!o) break;
			set_i(e, o, "kint", k);
			set_s(e, o, "name", lab);
			(*e)->DeleteLocalRef(e, o);
			m++;
		}
		set_i(e, g, "kbd_map_arrN", m);
		kbd_dirty = 0;
	}
}

/* ---------- Gcin natives ---------- */

static void open_engine(JNIEnv *e, jobject g, jstring dir)
{
	char *d = jtou(e, dir);
	snprintf(g_ogg, sizeof g_ogg, "%s", d ? d : "");
	free(d);
	jfieldID f = fid(e, g, "tsin_pho_mode", "Z");
	english = f ? !(*e)->GetBooleanField(e, g, f) : 0;
	opened = 0;
	need_reload = 0;
	engine_load();
	opened = 1;
	BN = bc = full = gb = im_switch_open = shift_alone = 0;
	clear_single();
	kbd_dirty = 1;
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientOpen(JNIEnv *e, jobject g, jstring dir)
{
	sb_clear(&out);
	sb_add(&out, "");
	open_engine(e, g, dir);
	sync_fields(e, g);
}

#define GCIN_ENTER if (!opened) open_engine(e, g, NULL); enter()

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientGetPreEdit(JNIEnv *e, jobject g, jbyte flag)
{
	int codes = show_codes;
	GCIN_ENTER;
	show_codes = codes;
	last_flag = flag;
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMSetTsinPhoMode(JNIEnv *e, jobject g, jint mode)
{
	GCIN_ENTER;
	if (english != !mode) {
		flush_all();
		english = !mode;
	}
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientINMDList(JNIEnv *e, jobject g)
{
	int i, len;
	GCIN_ENTER;
	read_list();
	jobjectArray a = get_arr(e, g, "inmd_arr", "[Lcom/brarinor/gcinfree/INMD_ENT;", &len);
	int n = inmdN < len ? inmdN : len;
	for (i = 0; a && i < n; i++) {
		jobject o = (*e)->GetObjectArrayElement(e, a, i);
		if (!o) break;
		set_s(e, o, "name", inmd[i].name);
		set_s(e, o, "file", inmd[i].file);
		set_z(e, o, "disabled", !inmd[i].ok);
		(*e)->DeleteLocalRef(e, o);
	}
	set_i(e, g, "inmd_arrN", i);
	im_switch_open = 1;
	sync_fields(e, g);
}

static void fill_single(int i)
{
	int j, cp;
	clear_single();
	if (!C.single || i < 0 || i >= BN) return;
	Sb r = {0};
	sb_add(&r, "");
	if (B[i].rd[0]) sb_add(&r, B[i].rd);
	else pho_readings(B[i].s, &r, "\t");
	r.p[strcspn(r.p, "\t")] = 0;
	for (j = 0; r.n && j < pho.n; j++)
		if (!strcmp(pho.a[j].k, r.p))
			for (const char *v = pho.a[j].v; *v && singleN < 400;) {
				int l = u8dec(v, &cp);
				if ((int)strlen(B[i].s) != l || strncmp(v, B[i].s, l)) {
					single = realloc(single, (singleN + 1) * sizeof(char *));
					single[singleN++] = strndup(v, l);
				}
				v += l;
			}
	free(r.p);
}

JNIEXPORT jboolean JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientClickEdit(JNIEnv *e, jobject g, jint i)
{
	jboolean r = JNI_FALSE;
	GCIN_ENTER;
	show_codes = i == BN && bc == BN && !pending() && key_codes[0];
	if (i >= 1000) i -= 1000;
	if (i >= 0 && i <= BN) {
		bc = i;
		ensure_pho();
		fill_single(i);
		r = i < BN;
	}
	sync_fields(e, g);
	return r;
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientAddStrEditBuffer(JNIEnv *e, jobject g, jstring s)
{
	GCIN_ENTER;
	char *u = jtou(e, s);
	if (u) b_insert(u, "");
	free(u);
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientClickSingleChar(JNIEnv *e, jobject g, jint i)
{
	GCIN_ENTER;
	if (i >= 0 && i < singleN && bc < BN) {
		snprintf(B[bc].s, sizeof B[bc].s, "%s", single[i]);
		if (C.auto_right) bc++;
		clear_single();
	}
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientFlushBuffer(JNIEnv *e, jobject g, jstring key)
{
	GCIN_ENTER;
	char *k = jtou(e, key);
	flush_all();
	if (k) out_add(k);
	free(k);
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientSelectCand(JNIEnv *e, jobject g, jint i)
{
	GCIN_ENTER;
	pick(page_start() + i);
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientReset(JNIEnv *e, jobject g)
{
	GCIN_ENTER;
	clear_pending();
	clear_single();
	BN = bc = im_switch_open = 0;
	free(last_commit);
	last_commit = NULL;
	sync_fields(e, g);
}

static void page(int d)
{
	int st = page_start() + d * C.seln;
	if (st >= candN) st = page_start();
	if (st < 0) st = 0;
	cand_cur = st;
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientPageUpDown(JNIEnv *e, jobject g, jint d)
{
	GCIN_ENTER;
	page(d);
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientFocusIn(JNIEnv *e, jobject g)
{
	GCIN_ENTER;
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientFocusOut(JNIEnv *e, jobject g)
{
	GCIN_ENTER;
	clear_pending();
	flush_all();
	im_switch_open = 0;
	sync_fields(e, g);
}

static void add_phrase(int from)
{
	Sb p = {0}, r = {0};
	int i;
	sb_add(&p, "");
	sb_add(&r, "");
	for (i = from; i < BN; i++) {
		sb_add(&p, B[i].s);
		if (i > from) sb_add(&r, " ");
		if (B[i].rd[0]) sb_add(&r, B[i].rd);
		else {
			Sb t = {0};
			sb_add(&t, "");
			if (!pho_readings(B[i].s, &t, "\t")) sb_add(&t, "?");
			t.p[strcspn(t.p, "\t")] = 0;
			sb_add(&r, t.p);
			free(t.p);
		}
	}
	ensure_tsin();
	if (p.n && tab_find(&tsin, p.p, r.p) < 0) {
		tab_add(&tsin, p.p, r.p);
		tab_save(&tsin, "tsin32", "tsin32.idx");
	}
	free(p.p);
	free(r.p);
}

static int ch2pho(JNIEnv *e, jobject g)
{
	int i = bc > 0 ? bc - 1 : -1, cp;
	if (i < 0) return 1;
	u8dec(B[i].s, &cp);
	Sb r = {0};
	sb_add(&r, "");
	if (im_type == IM_GTAB) {
		for (int j = 0; j < gtab.n; j++)
			if (!strcmp(gtab.a[j].v, B[i].s)) { sb_add(&r, gtab.a[j].k); break; }
	} else if (B[i].rd[0])
		sb_add(&r, B[i].rd);
	else
		pho_readings(B[i].s, &r, "\t");
	r.p[strcspn(r.p, "\t")] = 0;
	if (im_type == IM_PINYIN) { free(r.p); return 1; }
	if (!is_cjk(cp) || !r.n) {
		free(r.p);
		jclass c = (*e)->GetObjectClass(e, g);
		jmethodID m = (*e)->GetMethodID(e, c, "toastMsg", "(I)V");
		if (m) (*e)->CallVoidMethod(e, g, m, 0);
		if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
		return 1;
	}
	memmove(B + i, B + i + 1, (BN - i - 1) * sizeof(Item));
	BN--;
	bc--;
	clear_pending();
	if (im_type == IM_GTAB) {
		snprintf(ks, sizeof ks, "%s", r.p);
		ksN = strlen(ks);
		gt_lookup();
	} else {
		const char *s = r.p;
		while (*s) { s += u8dec(s, &cp); if (slot_of(cp) >= 0) ph[slot_of(cp)] = cp; }
		ph_done = 1;
		pho_lookup();
	}
	free(r.p);
	return 1;
}

static int decline(int k)
{
	flush_all();
	if (full && k >= 32 && k < 127) {
		Sb t = {0};
		sb_cp(&t, k == 32 ? 0x3000 : k + 0xfee0);
		sb_add(&out, t.p);
		free(t.p);
		return 1;
	}
	return 0;
}

/* A selection key picks the candidate at its place on the shown page. */
static int sel_key(int k)
{
	const char *p = candN && k > 0 && k < 128 ? strchr(selkeys, k) : NULL;
	if (!p || p - selkeys >= C.seln || page_start() + (p - selkeys) >= candN) return 0;
	pick(page_start() + (p - selkeys));
	return 1;
}

static void en_lookup(void)
{
	int i, l = strlen(en_w);
	ensure_tsin();
	for (i = 0; i < en_t.n; i++)
		if (!strncasecmp(en_t.a[i].k, en_w, l))
			add_cand(en_t.a[i].k, strlen(en_t.a[i].k), "");
}

static int key_press(JNIEnv *e, jobject g, int k, int state)
{
	int i;
	if (im_switch_open && k >= -100 && k < -100 + inmdN) {
		im_switch_open = 0;
		flush_all();
		load_im(k + 100);
		return 1;
	}
	im_switch_open = 0;
	shift_alone = (k == -102 || k == -103);
	if (shift_alone) return 0;
	if (k == -65) { full = !full; return 1; }
	if (state & 0x1000) {
		char c[2] = {(char)k, 0};
		if (k > 32 && k < 127 && (i = tab_find(&ctrl_t, c, NULL)) >= 0) {
			flush_all();
			out_add(ctrl_t.a[i].v);
			return 1;
		}
		return 0;
	}
	if (english) {
		char w[sizeof en_w];
		if (k > -100 && k < 0 && k != -5) return 1;
		if (sel_key(k)) return 1;
		snprintf(w, sizeof w, "%s", en_w);
		i = k >= 32 && k < 127 ? decline(k) : 0;
		clear_pending();
		if (k < 128 && isalpha(k) && strlen(w) < sizeof w - 1) {
			snprintf(en_w, sizeof en_w, "%s%c", w, k);
			en_lookup();
		}
		return i;
	}
	int busy;
	switch (k) {
	case -201:
		clear_pending();
		return 1;
	case -200:
		return ch2pho(e, g);
	case -5:
		if (pending()) {
			if (im_type == IM_PHO) ph_back();
			else {
				ks[--ksN] = 0;
				clear_cands();
				if (im_type == IM_GTAB && ksN) gt_lookup();
			}
			return 1;
		}
		if (bc > 0) {
			memmove(B + bc - 1, B + bc, (BN - bc) * sizeof(Item));
			BN--;
			bc--;
			return 1;
		}
		return 0;
	case 27:
		busy = pending() || (C.esc_clear && BN);
		clear_pending();
		if (C.esc_clear) BN = bc = 0;
		return busy;
	case 10:
		if (state & 1) {
			if (BN) add_phrase(bc);
			return 1;
		}
		if (candN) { pick(cand_cur); return 1; }
		if (pending()) { clear_pending(); return 1; }
		if (BN) { flush_all(); return 1; }
		return 0;
	case -106: if (!BN) return 0; if (bc > 0) bc--; return 1;
	case -107: if (!BN) return 0; if (bc < BN) bc++; return 1;
	case -108: if (!BN) return 0; bc = 0; return 1;
	case -109: if (!BN) return 0; bc = BN; return 1;
	case -110:
		if (!BN) return 0;
		if (bc < BN) { memmove(B + bc, B + bc + 1, (BN - bc - 1) * sizeof(Item)); BN--; }
		return 1;
	case -114: if (!candN) return 0; if (cand_cur > 0) cand_cur--; return 1;
	case -111: if (!candN) return 0; if (cand_cur < candN - 1) cand_cur++; return 1;
	case -100: if (!candN) return 0; page(-1); return 1;
	case -101: if (!candN) return 0; page(1); return 1;
	case 32:
		if (candN) { pick(cand_cur); return 1; }
		if (im_type == IM_PHO && pending()) {
			if (!ph_done && (ph[0] || ph[1] || ph[2])) { ph_done = 1; pho_lookup(); }
			return 1;
		}
		if (im_type == IM_PINYIN && ksN) { pho_lookup(); return 1; }
		if (ksN) return 1;
		return decline(k);
	}
	if (k > -100 && k < 0) return 1;
	if (k <= -100) return 0;
	if (sel_key(k)) return 1;
	if (k >= 'A' && k <= 'Z') return decline(k);
	if (k > 0 && k < 128) {
		if (im_type == IM_PHO && kbn[k]) return pho_key(e, g, k);
		if (im_type == IM_PINYIN && k >= 'a' && k <= 'z') {
			if (candN) pick(cand_cur);
			if (ksN < 6) { ks[ksN++] = k; ks[ksN] = 0; }
			return 1;
		}
		if (im_type == IM_GTAB && gt_key[k] && k != ' ') return gt_keyin(k);
	}
	return decline(k);
}

JNIEXPORT jboolean JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientForwardKeyPress(JNIEnv *e, jobject g, jint k, jint state)
{
	GCIN_ENTER;
	int r = key_press(e, g, k, state);
	sync_fields(e, g);
	return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientForwardKeyRelease(JNIEnv *e, jobject g, jint k, jint state)
{
	int r = 0;
	GCIN_ENTER;
	if ((k == -102 || k == -103) && shift_alone && C.toggle == 4) {
		flush_all();
		english = !english;
		r = 1;
	}
	shift_alone = 0;
	sync_fields(e, g);
	return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_brarinor_gcinfree_Gcin_gcinIMClientGetHalfFull(JNIEnv *e, jobject g)
{
	return full ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_brarinor_gcinfree_Gcin_GetsbSave(JNIEnv *e, jobject g)
{
	return utoj(e, last_commit);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_toggleSimplified(JNIEnv *e, jobject g)
{
	GCIN_ENTER;
	gb = !gb;
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_toggleDefPho(JNIEnv *e, jobject g)
{
	GCIN_ENTER;
	int pho_i = find_im("!TSIN"), def = find_im(C.defim);
	flush_all();
	if (im_type == IM_GTAB) load_im(pho_i);
	else if (def >= 0 && def != cur_im) load_im(def);
	sync_fields(e, g);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_Gcin_reloadPho(JNIEnv *e, jobject g)
{
	GCIN_ENTER;
	pho_ok = 0;
	ensure_pho();
	clear_pending();
	sync_fields(e, g);
}

/* ---------- GcinTools, GcinIMESettingsActivity ---------- */

static void set_dir(JNIEnv *e, jstring path)
{
	char *p = jtou(e, path);
	if (!p) return;
	pthread_mutex_lock(&g_lock);
	if (strcmp(p, g_dir)) {
		snprintf(g_dir, sizeof g_dir, "%s", p);
		pho_ok = tsin_ok = s2t_ok = t2s_ok = 0;
		need_reload = 1;
	}
	pthread_mutex_unlock(&g_lock);
	free(p);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_GcinTools_setGcinFile(JNIEnv *e, jclass c, jstring p) { set_dir(e, p); }
JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_GcinTools_setGcinFileTs(JNIEnv *e, jclass c, jstring p) { set_dir(e, p); }

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_GcinIMESettingsActivity_reload(JNIEnv *e, jclass c)
{
	need_reload = 1;
	pho_ok = tsin_ok = s2t_ok = t2s_ok = 0;
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_GcinIMESettingsActivity_doExit(JNIEnv *e, jclass c)
{
	clear_pending();
	clear_single();
	BN = bc = 0;
	tab_free(&kbm_t);
	tab_free(&gtab);
	tab_free(&ctrl_t);
	tab_free(&xlt);
	tab_free(&pho);
	pho_ok = 0;
	opened = 0;
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_PhraseEdit_reloadDB(JNIEnv *e, jclass c)
{
	pthread_mutex_lock(&g_lock);
	tsin_ok = 0;
	pthread_mutex_unlock(&g_lock);
}

static Tab ed;
static int ed_type, ed_n = 10, ed_ofs;

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_PhraseEdit_freeTsin(JNIEnv *e, jclass c)
{
	pthread_mutex_lock(&g_lock);
	tab_free(&ed);
	ed_ofs = 0;
	pthread_mutex_unlock(&g_lock);
}

/* Export writes the user phrases (or English words) as .src text; Import adds such lines. */
JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_GcinTools_Export(JNIEnv *e, jobject o, jstring fname, jboolean en)
{
	char *f = jtou(e, fname), p[1100];
	if (!f) return;
	pthread_mutex_lock(&g_lock);
	if (fpath(p, en ? "en-american" : "tsin32")) {
		char *s = slurp(p);
		FILE *w = fopen(f, "w");
		if (w && s) fputs(s, w);
		if (w) fclose(w);
		free(s);
	}
	pthread_mutex_unlock(&g_lock);
	free(f);
}

static int merge(Tab *dst, Tab *src)
{
	int i, n = 0;
	for (i = 0; i < src->n; i++)
		if (tab_find(dst, src->a[i].k, src->a[i].v) < 0) { tab_add(dst, src->a[i].k, src->a[i].v); n++; }
	return n;
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_GcinTools_Import(JNIEnv *e, jobject o, jstring fname)
{
	char *f = jtou(e, fname);
	Tab in = {0}, ch = {0}, en = {0}, t = {0}, w = {0};
	int i;
	if (!f) return;
	pthread_mutex_lock(&g_lock);
	tab_load_path(&in, f);
	for (i = 0; i < in.n; i++)
		tab_add(*in.a[i].v ? &ch : &en, in.a[i].k, in.a[i].v);
	tab_load(&t, "tsin32");
	if (merge(&t, &ch)) tab_save(&t, "tsin32", "tsin32.idx");
	tab_load(&w, "en-american");
	if (merge(&w, &en)) tab_save(&w, "en-american", "en-american.idx");
	tsin_ok = 0;
	pthread_mutex_unlock(&g_lock);
	tab_free(&in); tab_free(&ch); tab_free(&en); tab_free(&t); tab_free(&w);
	free(f);
}

/* ---------- PhraseEdit ---------- */

static const char *ed_file(int t)
{
	static const char *f[] = {"tsin32", "tsin-contrib.txt", "en-american", "en-contrib.txt"};
	return f[t & 3];
}

static const char *ed_idx(int t) { return t == 0 ? "tsin32.idx" : t == 2 ? "en-american.idx" : NULL; }

static void ed_clamp(void)
{
	int max = ed.n - ed_n;
	if (ed_ofs > max) ed_ofs = max;
	if (ed_ofs < 0) ed_ofs = 0;
}

JNIEXPORT jboolean JNICALL Java_com_brarinor_gcinfree_PhraseEdit_tsEditInit(JNIEnv *e, jobject o, jint type, jint n)
{
	pthread_mutex_lock(&g_lock);
	tab_free(&ed);
	ed_type = type & 3;
	ed_n = n < 1 ? 1 : n > 64 ? 64 : n;
	ed_ofs = 0;
	tab_load(&ed, ed_file(ed_type));
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_brarinor_gcinfree_PhraseEdit_tsGetPage(JNIEnv *e, jobject o)
{
	int i, len, n;
	pthread_mutex_lock(&g_lock);
	ed_clamp();
	jobjectArray a = get_arr(e, o, "str_rows", "[Ljava/lang/String;", &len);
	n = ed.n - ed_ofs;
	if (n > ed_n) n = ed_n;
	if (n > len) n = len;
	for (i = 0; a && i < n; i++) {
		KV *kv = &ed.a[ed_ofs + i];
		Sb t = {0};
		sb_add(&t, kv->k);
		if (*kv->v) { sb_add(&t, " "); sb_add(&t, kv->v); }
		put_s(e, a, i, t.p);
		free(t.p);
	}
	set_i(e, o, "page_ofs", ed_ofs);
	pthread_mutex_unlock(&g_lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_brarinor_gcinfree_PhraseEdit_tsPageUpDown(JNIEnv *e, jobject o, jint d)
{
	pthread_mutex_lock(&g_lock);
	if (d >= 10) ed_ofs = ed.n;
	else if (d <= -10) ed_ofs = 0;
	else ed_ofs += d * ed_n;
	ed_clamp();
	int r = ed_ofs;
	pthread_mutex_unlock(&g_lock);
	return r;
}

JNIEXPORT jboolean JNICALL Java_com_brarinor_gcinfree_PhraseEdit_tsFind(JNIEnv *e, jobject o, jstring s)
{
	char *u = jtou(e, s);
	int i, r = 0;
	if (!u || !*u) { free(u); return JNI_FALSE; }
	pthread_mutex_lock(&g_lock);
	for (i = 1; i <= ed.n && !r; i++) {
		KV *kv = &ed.a[(ed_ofs + i) % ed.n];
		if (strstr(kv->k, u) || strstr(kv->v, u)) { ed_ofs = (ed_ofs + i) % ed.n; r = 1; }
	}
	pthread_mutex_unlock(&g_lock);
	free(u);
	return r ? JNI_TRUE : JNI_FALSE;
}

static int cmp_desc(const void *a, const void *b) { return *(const int *)b - *(const int *)a; }

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_PhraseEdit_tsDelete(JNIEnv *e, jobject o, jintArray ids)
{
	if (!ids) return;
	int n = (*e)->GetArrayLength(e, ids), i, last = -1;
	jint *v = (*e)->GetIntArrayElements(e, ids, NULL);
	qsort(v, n, sizeof(jint), cmp_desc);
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < n; i++) {
		if (v[i] == last || v[i] < 0 || v[i] >= ed.n) continue;
		tab_del(&ed, last = v[i]);
	}
	tab_save(&ed, ed_file(ed_type), ed_idx(ed_type));
	ed_clamp();
	pthread_mutex_unlock(&g_lock);
	(*e)->ReleaseIntArrayElements(e, ids, v, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_PhraseEdit_tsSave(JNIEnv *e, jobject o)
{
	pthread_mutex_lock(&g_lock);
	tab_save(&ed, ed_file(ed_type), ed_idx(ed_type));
	if (ed_type & 1) {
		Tab t = {0};
		int to = ed_type - 1;
		tab_load(&t, ed_file(to));
		if (merge(&t, &ed)) tab_save(&t, ed_file(to), ed_idx(to));
		tab_free(&t);
	}
	tsin_ok = 0;
	pthread_mutex_unlock(&g_lock);
}

static int interrupted(JNIEnv *e, jobject th)
{
	if (!th) return 0;
	jclass c = (*e)->GetObjectClass(e, th);
	jmethodID m = (*e)->GetMethodID(e, c, "isInterrupted", "()Z");
	(*e)->DeleteLocalRef(e, c);
	int r = m && (*e)->CallBooleanMethod(e, th, m);
	if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); r = 1; }
	return r;
}

/* Waits for fd to become ready, polling the thread's interrupt flag; 0 on timeout or interrupt. */
static int wait_fd(JNIEnv *e, jobject th, int fd, int ev, long end)
{
	struct pollfd p = {fd, ev, 0};
	while (now_ms() < end) {
		if (interrupted(e, th)) return 0;
		int r = poll(&p, 1, 200);
		if (r > 0) return 1;
		if (r < 0 && errno != EINTR) return 0;
	}
	return 0;
}

static int http_get(JNIEnv *e, jobject th, const char *path, Sb *body)
{
	char hp[256], host[256], port[16] = "80", req[600], buf[4096];
	struct addrinfo hint = {0}, *ai, *a;
	int fd = -1, ok = 0;
	long end = now_ms() + 20000;
	cfg_s("ts-download-host", hp, sizeof hp, "downloads.example");
	char *c = strrchr(hp, ':');
	if (c) { snprintf(port, sizeof port, "%s", c + 1); *c = 0; }
	snprintf(host, sizeof host, "%s", hp);
	hint.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hint, &ai)) return 0;
	for (a = ai; a && !ok; a = a->ai_next) {
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd < 0) continue;
		fcntl(fd, F_SETFL, O_NONBLOCK);
		if (connect(fd, a->ai_addr, a->ai_addrlen) == 0 || (errno == EINPROGRESS && wait_fd(e, th, fd, POLLOUT, end))) {
			int err = 0;
			socklen_t l = sizeof err;
			getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l);
			ok = !err;
		}
		if (!ok) { close(fd); fd = -1; }
	}
	freeaddrinfo(ai);
	if (fd < 0) return 0;
	int n = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", path, host), s = 0;
	while (s < n && wait_fd(e, th, fd, POLLOUT, end)) {
		int r = send(fd, req + s, n - s, 0);
		if (r <= 0 && errno != EAGAIN) break;
		if (r > 0) s += r;
	}
	Sb resp = {0};
	sb_add(&resp, "");
	while (s == n && wait_fd(e, th, fd, POLLIN, end)) {
		int r = recv(fd, buf, sizeof buf, 0);
		if (r == 0) { ok = 2; break; }
		if (r < 0 && errno != EAGAIN) break;
		if (r > 0) sb_addn(&resp, buf, r);
	}
	close(fd);
	char *h = strstr(resp.p, "\r\n\r\n");
	if (ok == 2 && h && !strncmp(resp.p, "HTTP/1.", 7) && !strncmp(resp.p + 8, " 200", 4))
		sb_add(body, h + 4);
	else
		ok = 0;
	free(resp.p);
	return ok == 2;
}

JNIEXPORT jint JNICALL Java_com_brarinor_gcinfree_PhraseEdit_tsDownload(JNIEnv *e, jobject o, jobject th)
{
	Sb body = {0};
	Tab t = {0};
	int n = 0, type = ed_type == 3 || ed_type == 2 ? 3 : 1;
	sb_add(&body, "");
	if (http_get(e, th, type == 3 ? "/contrib/en.txt" : "/contrib/tsin.txt", &body)) {
		tab_parse(&t, body.p);
		pthread_mutex_lock(&g_lock);
		Tab c = {0};
		tab_load(&c, ed_file(type));
		n = merge(&c, &t);
		tab_save(&c, ed_file(type), NULL);
		tab_free(&c);
		if (ed_type == type) merge(&ed, &t);
		pthread_mutex_unlock(&g_lock);
	}
	tab_free(&t);
	free(body.p);
	return n;
}

/* ---------- PhraseLearn ---------- */

static char *learn_chars;

JNIEXPORT jboolean JNICALL Java_com_brarinor_gcinfree_PhraseLearn_init(JNIEnv *e, jobject o)
{
	pthread_mutex_lock(&g_lock);
	ensure_pho();
	ensure_tsin();
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

/* Keeps characters whose UTF-8 length is within lbound..rbound, drops those outside the BMP
 * (LText draws one UTF-16 unit per cell) and turns control characters into spaces. */
JNIEXPORT jstring JNICALL Java_com_brarinor_gcinfree_PhraseLearn_stripIllegal(JNIEnv *e, jobject o, jstring str, jbyte lb, jbyte rb)
{
	char *u = jtou(e, str), *s = u;
	int cp;
	Sb t = {0};
	sb_add(&t, "");
	while (s && *s) {
		int l = u8dec(s, &cp);
		if (cp < 32) sb_add(&t, " ");
		else if (cp < 0x10000 && l >= lb && l <= rb) sb_addn(&t, s, l);
		s += l;
	}
	free(u);
	jstring r = utoj(e, t.p);
	free(t.p);
	return r;
}

JNIEXPORT void JNICALL Java_com_brarinor_gcinfree_PhraseLearn_phraseMark(JNIEnv *e, jobject o, jstring str)
{
	int n = str ? (*e)->GetStringLength(e, str) : 0, i, j, cN = 0, len;
	jfieldID f = fid(e, o, "cofs", "[I"), g = fid(e, o, "clen", "[B");
	if (!f || !g) return;
	jintArray ofs = (*e)->GetObjectField(e, o, f);
	jbyteArray cl = (*e)->GetObjectField(e, o, g);
	if (!ofs || !cl) return;
	len = (*e)->GetArrayLength(e, ofs);
	const jchar *c = n ? (*e)->GetStringChars(e, str, NULL) : NULL;
	pthread_mutex_lock(&g_lock);
	ensure_tsin();
	jchar **ph16 = malloc((tsin.n + 1) * sizeof(jchar *));
	int *pl = malloc((tsin.n + 1) * sizeof(int));
	for (j = 0; j < tsin.n; j++) ph16[j] = u16(tsin.a[j].k, &pl[j]);
	for (i = 0; i < n && cN < len;) {
		int best = 0;
		for (j = 0; j < tsin.n; j++)
			if (pl[j] > best && pl[j] > 1 && pl[j] < 128 && i + pl[j] <= n && !memcmp(ph16[j], c + i, pl[j] * sizeof(jchar)))
				best = pl[j];
		if (best) {
			jint v = i;
			jbyte b = best;
			(*e)->SetIntArrayRegion(e, ofs, cN, 1, &v);
			(*e)->SetByteArrayRegion(e, cl, cN, 1, &b);
			cN++;
			i += best;
		} else
			i++;
	}
	for (j = 0; j < tsin.n; j++) free(ph16[j]);
	free(ph16);
	free(pl);
	pthread_mutex_unlock(&g_lock);
	if (c) (*e)->ReleaseStringChars(e, str, c);
	set_i(e, o, "cN", cN);
}

JNIEXPORT jstring JNICALL Java_com_brarinor_gcinfree_PhraseLearn_phoLookup(JNIEnv *e, jobject o, jstring chars)
{
	char *u = jtou(e, chars), *s;
	int cp;
	Sb t = {0};
	sb_add(&t, "");
	free(learn_chars);
	learn_chars = u;
	pthread_mutex_lock(&g_lock);
	for (s = u; s && *s;) {
		int l = u8dec(s, &cp);
		char c[8];
		snprintf(c, sizeof c, "%.*s", l, s);
		if (s != u) sb_add(&t, "\t");
		if (!pho_readings(c, &t, " ")) sb_add(&t, "?");
		s += l;
	}
	pthread_mutex_unlock(&g_lock);
	jstring r = utoj(e, t.p);
	free(t.p);
	return r;
}

JNIEXPORT jboolean JNICALL Java_com_brarinor_gcinfree_PhraseLearn_save(JNIEnv *e, jobject o, jintArray sel, jint origsel)
{
	int i = 0, n = sel ? (*e)->GetArrayLength(e, sel) : 0, cp, r = 0;
	jint *v = n ? (*e)->GetIntArrayElements(e, sel, NULL) : NULL;
	char *s;
	Sb rd = {0};
	sb_add(&rd, "");
	pthread_mutex_lock(&g_lock);
	for (s = learn_chars; s && *s; i++) {
		int l = u8dec(s, &cp), k;
		char c[8], *p;
		Sb t = {0};
		snprintf(c, sizeof c, "%.*s", l, s);
		sb_add(&t, "");
		if (!pho_readings(c, &t, " ")) sb_add(&t, "?");
		for (p = t.p, k = i < n ? v[i] : 0; k > 0 && strchr(p, ' '); k--) p = strchr(p, ' ') + 1;
		p[strcspn(p, " ")] = 0;
		if (i) sb_add(&rd, " ");
		sb_add(&rd, p);
		free(t.p);
		s += l;
	}
	if (learn_chars && *learn_chars) {
		ensure_tsin();
		if (tab_find(&tsin, learn_chars, rd.p) < 0) {
			tab_add(&tsin, learn_chars, rd.p);
			tab_save(&tsin, "tsin32", "tsin32.idx");
			r = 1;
		}
	}
	pthread_mutex_unlock(&g_lock);
	if (v) (*e)->ReleaseIntArrayElements(e, sel, v, JNI_ABORT);
	free(rd.p);
	return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_brarinor_gcinfree_PhraseLearn_saveEn(JNIEnv *e, jobject o, jstring str)
{
	char *u = jtou(e, str);
	Tab t = {0};
	int r = 0;
	if (!u || !*u) { free(u); return JNI_FALSE; }
	pthread_mutex_lock(&g_lock);
	tab_load(&t, "en-american");
	if (tab_find(&t, u, NULL) < 0) {
		tab_add(&t, u, "");
		tab_save(&t, "en-american", "en-american.idx");
		tsin_ok = 0;
		r = 1;
	}
	pthread_mutex_unlock(&g_lock);
	tab_free(&t);
	free(u);
	return r ? JNI_TRUE : JNI_FALSE;
}

/* ---------- Sim2TradActivity, InmdListEdit ---------- */

/* Mode 1: simplified to traditional, 2: traditional to simplified, 4: each Chinese character
 * followed by its reading in parentheses (a phrase's reading when a user phrase matches). */
JNIEXPORT jstring JNICALL Java_com_brarinor_gcinfree_Sim2TradActivity_s2t(JNIEnv *e, jclass c, jstring str, jint mode)
{
	char *u = jtou(e, str), *s;
	int cp, i;
	if (!u) return NULL;
	Sb t = {0};
	sb_add(&t, "");
	pthread_mutex_lock(&g_lock);
	if (mode == 1 || mode == 2)
		convert(&t, u, mode == 2);
	else if (mode == 4) {
		ensure_tsin();
		for (s = u; *s;) {
			int best = -1, bl = 0;
			for (i = 0; i < tsin.n; i++) {
				int l = strlen(tsin.a[i].k);
				if (l > bl && u8len(tsin.a[i].k) > 1 && !strncmp(s, tsin.a[i].k, l)) { best = i; bl = l; }
			}
			const char *rd = best >= 0 ? tsin.a[best].v : NULL;
			char *end = s + (best >= 0 ? bl : u8dec(s, &cp));
			while (s < end) {
				int l = u8dec(s, &cp);
				sb_addn(&t, s, l);
				Sb r = {0};
				sb_add(&r, "");
				if (rd && *rd) {
					sb_addn(&r, rd, strcspn(rd, " "));
					rd += strcspn(rd, " ");
					rd += *rd == ' ';
				} else if (is_cjk(cp)) {
					char ch[8];
					snprintf(ch, sizeof ch, "%.*s", l, s);
					pho_readings(ch, &r, "\t");
					r.p[strcspn(r.p, "\t")] = 0;
				}
				if (r.p[0]) { sb_add(&t, "("); sb_add(&t, r.p); sb_add(&t, ")"); }
				free(r.p);
				s += l;
			}
		}
	} else
		sb_add(&t, u);
	pthread_mutex_unlock(&g_lock);
	jstring r = utoj(e, t.p);
	free(t.p);
	free(u);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_brarinor_gcinfree_InmdListEdit_gtabCname(JNIEnv *e, jobject o, jstring fname)
{
	char *f = jtou(e, fname), line[256] = "", name[128] = "";
	FILE *fp = f ? fopen(f, "r") : NULL;
	if (fp) {
		if (fgets(line, sizeof line, fp) && !strncmp(line, "%gtab", 5))
			sscanf(line + 5, "%127s", name);
		fclose(fp);
	}
	free(f);
	return utoj(e, name);
}
