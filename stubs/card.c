/*
 * Stand-in for dtvmanager_jni (see dtv.h): DtvSmartCard. One reader with the stand-in's own
 * card inserted (T=0). The card echoes: a command of at least the five header bytes is answered
 * with its bytes after the header and 90 00, a shorter one with 67 00 (wrong length).
 */
#include <string.h>
#include "dtv.h"

#define SCI_PROTOCOL_T0 0
#define SCI_STATUS_INACTIVECARD 3
#define SCI_STATUS_READY 6

static const uint8_t atr[] = { 0x3b, 0x02, 0x53, 0x54 };	/* direct convention, T=0, "ST" */

#define CARD(h) card_t *card = h_get(h, K_CARD)

/* Puts the card's answer to command (or -1 before a reset) in reply; returns its length. */
static int answer(JNIEnv *e, card_t *card, jbyteArray command, int length, uint8_t *reply)
{
	if (!card || !card->active)
		return -1;
	int have = command ? (*e)->GetArrayLength(e, command) : 0;
	if (length > have)
		length = have;
	if (length < 5) {
		reply[0] = 0x67;
		reply[1] = 0x00;
		return 2;
	}
	int n = length - 5 < REPLY_SIZE - 2 ? length - 5 : REPLY_SIZE - 2;
	(*e)->GetByteArrayRegion(e, command, 5, n, (jbyte *)reply);
	reply[n] = 0x90;
	reply[n + 1] = 0x00;
	return n + 2;
}

SET_LISTENER(DtvSmartCard)

JF(jobject, DtvSmartCard, nativeGetStatus)(JNIEnv *e, jclass c, jint h)
{
	LOCK();
	CARD(h);
	int status = card && card->active ? SCI_STATUS_READY : SCI_STATUS_INACTIVECARD;
	UNLOCK();
	return card ? make(e, "com/ralrelix/dtv/DtvSmartCard$Status", "(II)V", status, SCI_PROTOCOL_T0) : NULL;
}

JF(jint, DtvSmartCard, nativeReset)(JNIEnv *e, jclass c, jint h, jint size, jbyteArray buffer)
{
	LOCK();
	CARD(h);
	int n = buffer ? (*e)->GetArrayLength(e, buffer) : 0;
	if (n > size)
		n = size;
	if (n > (int)sizeof(atr))
		n = sizeof(atr);
	if (card) {
		card->active = 1;
		card->waiting = 0;
		if (n > 0)
			(*e)->SetByteArrayRegion(e, buffer, 0, n, (const jbyte *)atr);
		post(e, card, SCI_STATUS_READY, card->index, 0);
	}
	UNLOCK();
	return card ? (int)sizeof(atr) : -1;
}

JF(jint, DtvSmartCard, nativeTranscode)(JNIEnv *e, jclass c, jint h, jbyteArray command, jint length,
		jbyteArray reply, jint bufferLength, jint timeOut)
{
	uint8_t r[REPLY_SIZE];
	LOCK();
	CARD(h);
	int n = answer(e, card, command, length, r);
	UNLOCK();
	int room = reply ? (*e)->GetArrayLength(e, reply) : 0;
	if (n > bufferLength)
		n = bufferLength;
	if (n > room)
		n = room;
	if (n > 0)
		(*e)->SetByteArrayRegion(e, reply, 0, n, (const jbyte *)r);
	return n;
}

JF(jint, DtvSmartCard, nativeWrite)(JNIEnv *e, jclass c, jint h, jbyteArray command, jint length, jint timeOut)
{
	LOCK();
	CARD(h);
	int n = answer(e, card, command, length, card ? card->reply : NULL);
	if (n >= 0)
		card->waiting = n;
	UNLOCK();
	return n < 0 ? -1 : length;
}

/* Gives up to length bytes of the reply waiting; what is left waits for the next read. */
JF(jint, DtvSmartCard, nativeRead)(JNIEnv *e, jclass c, jint h, jint length, jbyteArray buffer, jint timeOut)
{
	LOCK();
	CARD(h);
	int n = card ? card->waiting : 0;
	int room = buffer ? (*e)->GetArrayLength(e, buffer) : 0;
	if (n > length)
		n = length;
	if (n > room)
		n = room;
	if (n > 0) {
		(*e)->SetByteArrayRegion(e, buffer, 0, n, (const jbyte *)card->reply);
		card->waiting -= n;
		memmove(card->reply, card->reply + n, card->waiting);
	}
	UNLOCK();
	return card ? n : -1;
}

static void card_release(JNIEnv *e, void *o)
{
	card_t *card = o;
	card->active = 0;
	card->waiting = 0;
	post(e, card, SCI_STATUS_INACTIVECARD, card->index, 0);
}

RELEASE_DESTROY(DtvSmartCard, K_CARD, card_release)
