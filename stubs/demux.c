/*
 * Stand-in for dtvmanager_jni (see dtv.h): DtvDemux's natives and the demux itself, which works
 * on the packets its source delivers: TS channels get each packet of their PID, PES channels
 * whole PES packets, SECTION channels whole PSI sections, checked by CRC and by filters.
 */
#include <stdlib.h>
#include <string.h>
#include "dtv.h"

enum { CRC_FORBID, CRC_FORCE_DISCARD, CRC_FORCE_SEND, CRC_SYNTAX_DISCARD, CRC_SYNTAX_SEND };

GET_INDEX(DtvDemux, K_DEMUX, demux_t)

static void demux_release(JNIEnv *e, void *o)
{
	demux_t *d = o;
	d->tsi = NULL;
	d->tuner = NULL;
}

RELEASE_DESTROY(DtvDemux, K_DEMUX, demux_release)

/* Sets the demux's one source, under the lock (both NULL: unlinked). */
static void link(JNIEnv *e, jint h, tsi_t *t, tuner_t *tuner)
{
	demux_t *d = h_get(h, K_DEMUX);
	if (d) {
		d->tsi = t;
		d->tuner = tuner;
		if (t)
			tsi_drain(e, t);
	}
}

JF(void, DtvDemux, nativeLinkTuner)(JNIEnv *e, jclass c, jint h, jint tuner)
{
	LOCK();
	tuner_t *t = h_get(tuner, K_TUNER);
	if (t)
		link(e, h, NULL, t);
	UNLOCK();
}

JF(void, DtvDemux, nativeLinkTsInjecter)(JNIEnv *e, jclass c, jint h, jint tsi)
{
	LOCK();
	tsi_t *t = h_get(tsi, K_TSI);
	if (t)
		link(e, h, t, NULL);
	UNLOCK();
}

JF(void, DtvDemux, nativeUnlinkTuner)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	link(e, h, NULL, NULL);
	UNLOCK();
}

JF(void, DtvDemux, nativeUnlink)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	link(e, h, NULL, NULL);
	UNLOCK();
}

/* Takes an object from one of the demux's pools (at offset off in demux_t); NULL when empty. */
static void *take(jint h, size_t off, int count, size_t size)
{
	demux_t *d = h_get(h, K_DEMUX);
	return d ? pool_take((char *)d + off, count, size) : NULL;
}

#define TAKE(h, field, count) take(h, offsetof(demux_t, field), count, sizeof(((demux_t *)0)->field[0]))

JF(jint, DtvDemux, nativeCreateSignal)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	signal_t *s = TAKE(h, s, NCHAN);
	int r = s ? h_new(K_SIGNAL, s) : 0;
	UNLOCK();
	return r;
}

JF(jint, DtvDemux, nativeCreateBuffer)(JNIEnv *e, jclass c, jint h, jint size)
{
	LOCK();
	buf_t *b = TAKE(h, b, NCHAN);
	if (b)
		b->size = size;
	int r = b ? h_new(K_BUF, b) : 0;
	UNLOCK();
	return r;
}

JF(jint, DtvDemux, nativeCreateChannel)(JNIEnv *e, jclass c, jint h, jint type, jint crc, jint bufferSize)
{
	LOCK();
	chan_t *ch = TAKE(h, ch, NCHAN);
	if (ch) {
		ch->dmx = h_get(h, K_DEMUX);
		ch->type = type;
		ch->crc = crc;
		ch->pid = 0x1fff;
	}
	int r = ch ? h_new(K_CHAN, ch) : 0;
	UNLOCK();
	return r;
}

void filt_set(JNIEnv *e, filt_t *f, jbyteArray mask, jbyteArray match, jbyteArray negate);

JF(jint, DtvDemux, nativeCreateFilter)(JNIEnv *e, jclass c, jint h, jbyteArray mask, jbyteArray match, jbyteArray negate)
{
	LOCK();
	filt_t *f = TAKE(h, f, NFILTER);
	if (f)
		filt_set(e, f, mask, match, negate);
	int r = f ? h_new(K_FILTER, f) : 0;
	UNLOCK();
	return r;
}

static jint free_count(jint h, size_t off, int count, size_t size)
{
	LOCK();
	demux_t *d = h_get(h, K_DEMUX);
	int r = d ? pool_free((char *)d + off, count, size) : 0;
	UNLOCK();
	return r;
}

#define FREE_COUNT(name, field, count) \
JF(jint, DtvDemux, name)(JNIEnv *e, jclass c, jint h) { \
	return free_count(h, offsetof(demux_t, field), count, sizeof(((demux_t *)0)->field[0])); }

FREE_COUNT(nativeGetFreeChannelCount, ch, NCHAN)
FREE_COUNT(nativeGetFreeFilterCount, f, NFILTER)
FREE_COUNT(nativeGetFreeDescramblerCount, ds, NDESC)

/* The stand-in does no cipher: the types and the mode are taken and not used. */
JF(jint, DtvDemux, nativeCreateDescrambler)(JNIEnv *e, jclass c, jint h, jint caType, jint descType, jint mode)
{
	LOCK();
	desc_t *ds = TAKE(h, ds, NDESC);
	int r = ds ? h_new(K_DESC, ds) : 0;
	UNLOCK();
	return r;
}

/* CRC-32/MPEG-2; over a whole section, CRC_32 included, it is 0. */
static uint32_t crc32_mpeg(const uint8_t *p, int n)
{
	uint32_t c = 0xffffffff;
	while (n--) {
		c ^= (uint32_t)*p++ << 24;
		for (int k = 0; k < 8; k++)
			c = c & 0x80000000 ? (c << 1) ^ 0x04c11db7 : c << 1;
	}
	return c;
}

/*
 * Filter byte 0 is compared with table_id, byte k >= 1 with section byte k + 2. Masked bits
 * with negate 0 must equal match; of the masked bits with negate 1, at least one must differ.
 */
static int filt_match(const filt_t *f, const uint8_t *s, int n)
{
	int neg = 0, differ = 0;
	for (int k = 0; k < f->n; k++) {
		int i = k ? k + 2 : 0;
		if (!f->mask[k])
			continue;
		if (i >= n)
			return 0;
		int x = (s[i] ^ f->match[k]) & f->mask[k];
		if (x & ~f->neg[k])
			return 0;
		neg |= f->mask[k] & f->neg[k];
		differ |= x & f->neg[k];
	}
	return !neg || differ;
}

/* A whole section: the CRC checked where the mode asks (a *_SEND mode passes it anyway), then the filters. */
static void section_done(chan_t *ch)
{
	const uint8_t *s = ch->a;
	int n = ch->alen, crc = ch->crc;
	if ((crc == CRC_FORCE_DISCARD || (crc == CRC_SYNTAX_DISCARD && (s[1] & 0x80)))
			&& (n < 4 || crc32_mpeg(s, n)))
		return;
	int filters = 0, matched = 0;
	for (filt_t *f = ch->dmx->f; f < ch->dmx->f + NFILTER; f++) {
		if (f->used && f->ch == ch) {
			filters = 1;
			matched |= filt_match(f, s, n);
		}
	}
	if (!filters || matched)
		unit_push(ch->buf, s, n);
}

static int append(chan_t *ch, const uint8_t *p, int n)
{
	if (ch->alen + n > ch->acap) {
		int cap = (ch->alen + n) * 2;
		uint8_t *a = realloc(ch->a, cap);
		if (!a)
			return 0;
		ch->a = a;
		ch->acap = cap;
	}
	memcpy(ch->a + ch->alen, p, n);
	ch->alen += n;
	return 1;
}

#define SECTION_LEN(a) (3 + ((((a)[1] & 0x0f) << 8) | (a)[2]))

/* Adds payload bytes to the sections being put together; 0xff where one would start is stuffing. */
static void section_take(chan_t *ch, const uint8_t *p, int n)
{
	while (n > 0) {
		if (!ch->alen && p[0] == 0xff) {
			ch->active = 0;
			return;
		}
		int k = (ch->alen < 3 ? 3 : SECTION_LEN(ch->a)) - ch->alen;
		if (k > n)
			k = n;
		if (!append(ch, p, k))
			return;
		p += k;
		n -= k;
		if (ch->alen >= 3 && ch->alen == SECTION_LEN(ch->a)) {
			section_done(ch);
			ch->alen = 0;
		}
	}
}

static void section_feed(chan_t *ch, const uint8_t *p, int n, int start)
{
	if (start) {
		int pointer = p[0] < n - 1 ? p[0] : n - 1;
		if (ch->active && ch->alen)
			section_take(ch, p + 1, pointer);
		ch->alen = 0;
		ch->active = 1;
		section_take(ch, p + 1 + pointer, n - 1 - pointer);
	} else if (ch->active) {
		section_take(ch, p, n);
	}
}

/* A PES packet ends at its PES_packet_length or, where that is 0, when the next one starts. */
static void pes_feed(chan_t *ch, const uint8_t *p, int n, int start)
{
	if (start) {
		if (ch->active && ch->need < 0)
			unit_push(ch->buf, ch->a, ch->alen);
		ch->alen = 0;
		ch->need = 0;
		ch->active = 1;
	} else if (!ch->active) {
		return;
	}
	if (!append(ch, p, n))
		return;
	if (!ch->need && ch->alen >= 6) {
		int len = ch->a[4] << 8 | ch->a[5];
		ch->need = len ? 6 + len : -1;
	}
	if (ch->need > 0 && ch->alen >= ch->need) {
		unit_push(ch->buf, ch->a, ch->need);
		ch->alen = 0;
		ch->active = 0;
	}
}

/*
 * One 188-byte packet from the demux's source. A scrambled one (transport_scrambling_control
 * 10 even, 11 odd) reaches SECTION and PES channels only through a descrambler bound to its PID
 * that holds the key of that parity, with the two bits cleared; TS channels get it as it came.
 */
void dmx_packet(JNIEnv *e, demux_t *d, const uint8_t *p)
{
	int pid = PID(p), afc = (p[3] >> 4) & 3, tsc = p[3] >> 6;
	uint8_t clear[TS];
	if (tsc >= 2) {
		memcpy(clear, p, TS);
		clear[3] &= 0x3f;
	}
	const uint8_t *q = tsc < 2 ? p : desc_opens(d, pid, tsc & 1) ? clear : NULL;
	rec_packet(e, d, p);
	player_packet(e, d, p);
	int off = afc == 1 ? 4 : afc == 3 ? 5 + p[4] : TS;
	for (chan_t *ch = d->ch; ch < d->ch + NCHAN; ch++) {
		if (!ch->used || !ch->started || ch->pid != pid)
			continue;
		if (ch->type == TSCHAN)
			unit_push(ch->buf, p, TS);
		else if (q && off < TS && ch->type == PES)
			pes_feed(ch, q + off, TS - off, PUSI(p));
		else if (q && off < TS && ch->type == SECTION)
			section_feed(ch, q + off, TS - off, PUSI(p));
	}
}
