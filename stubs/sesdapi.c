/*
 * Stand-in for the secure microSD card and its native library libSESDAPI.so.
 *
 * It implements only the natives that SESDAPI's public methods call. The card is a plain device
 * file: each line holds one pair "C-APDU-hex R-APDU-hex", and a command is answered with the
 * R-APDU of the first line whose C-APDU equals it (6D00 when none does). The file is read again
 * at each exchange, so a test may change or delete it while the card is connected. Each native
 * reports its status in SESDAPI's int field errno: 0 on success, else one of the SDSC_* codes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SDSC_MAX_DEV_NUM 4
#define SDSC_ERROR_BASE 0x0F000000
#define SDSC_BUFFER_SMALL_ERROR (SDSC_ERROR_BASE + 0x4)
#define SDSC_DATA_LEN_ERROR (SDSC_ERROR_BASE + 0xA)
#define SDSC_DEV_STATE_ERROR (SDSC_ERROR_BASE + 0xC)
#define SDSC_DEV_NOT_EXIST_ERROR (SDSC_ERROR_BASE + 0xE)
#define SDSC_DEV_RESPONSE_FORMAT_ERROR (SDSC_ERROR_BASE + 0xF)
#define SDSC_DEV_OCCUPIED_ERROR (SDSC_ERROR_BASE + 0x11)
#define SDSC_DEV_COMMUNICATION_ERROR 0x0FF00000
/* The bit of LorvaLiaHCEError.SDSCCAP_ONLINE. */
#define SDSCCAP_ONLINE 0x1

static char *devices[SDSC_MAX_DEV_NUM];

static void set_status(JNIEnv *env, jobject self, jint status) {
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "errno", "I"), status);
}

/* The connected device file of a handle, or NULL with SDSC_DEV_STATE_ERROR set. */
static const char *device_of(JNIEnv *env, jobject self, jint handle) {
	if (handle < 0 || handle >= SDSC_MAX_DEV_NUM || devices[handle] == NULL) {
		set_status(env, self, SDSC_DEV_STATE_ERROR);
		return NULL;
	}
	set_status(env, self, 0);
	return devices[handle];
}

/* Whether the device file is there: the card is present. */
static int present(const char *path) {
	struct stat st;

	return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* Parses hex text into out; returns the byte count, or -1 when the text is not whole hex bytes. */
static int parse_hex(const char *hex, unsigned char *out, int max) {
	int len = strlen(hex), i;
	unsigned int byte;

	if (len % 2 != 0 || len / 2 > max)
		return -1;
	for (i = 0; i < len / 2; i++) {
		if (sscanf(hex + 2 * i, "%2x", &byte) != 1)
			return -1;
		out[i] = (unsigned char) byte;
	}
	return len / 2;
}

JNIEXPORT jstring JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCGetSDKVersion(JNIEnv *env, jobject self) {
	set_status(env, self, 0);
	return (*env)->NewStringUTF(env, "1.0.0-stub");
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCConnectDev(JNIEnv *env, jobject self, jstring name) {
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	int handle, free_slot = -1;

	if (!present(path)) {
		(*env)->ReleaseStringUTFChars(env, name, path);
		set_status(env, self, SDSC_DEV_NOT_EXIST_ERROR);
		return -1;
	}
	for (handle = 0; handle < SDSC_MAX_DEV_NUM; handle++) {
		if (devices[handle] != NULL && strcmp(devices[handle], path) == 0)
			break;
		if (devices[handle] == NULL && free_slot < 0)
			free_slot = handle;
	}
	if (handle == SDSC_MAX_DEV_NUM) {
		handle = free_slot;
		if (handle >= 0)
			devices[handle] = strdup(path);
	}
	(*env)->ReleaseStringUTFChars(env, name, path);
	set_status(env, self, handle < 0 ? SDSC_DEV_OCCUPIED_ERROR : 0);
	return handle;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCDisconnectDev(JNIEnv *env, jobject self, jint handle) {
	if (device_of(env, self, handle) == NULL)
		return -1;
	free(devices[handle]);
	devices[handle] = NULL;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCResetCard(JNIEnv *env, jobject self, jint handle,
		jbyteArray atr, jint size) {
	/* A minimal ATR: direct convention, no interface and no historical bytes. */
	static const jbyte minimal_atr[] = {0x3B, 0x00};
	const char *path = device_of(env, self, handle);

	if (path == NULL)
		return -1;
	if (!present(path)) {
		set_status(env, self, SDSC_DEV_COMMUNICATION_ERROR);
		return -1;
	}
	(*env)->SetByteArrayRegion(env, atr, 0, sizeof(minimal_atr), minimal_atr);
	return sizeof(minimal_atr);
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCTransmitEx(JNIEnv *env, jobject self, jint handle,
		jbyteArray cmd, jint cmdLen, jint cmdMode, jbyteArray resp, jint respLen) {
	const char *path = device_of(env, self, handle);
	unsigned char command[512], line_cmd[512], answer[512] = {0x6D, 0x00};
	char line[2200], cmd_hex[1100], resp_hex[1100];
	int answer_len = 2;
	FILE *card;

	if (path == NULL)
		return -1;
	if (cmdLen > (jint) sizeof(command)) {
		set_status(env, self, SDSC_DATA_LEN_ERROR);
		return -1;
	}
	card = fopen(path, "r");
	if (card == NULL) {
		set_status(env, self, SDSC_DEV_COMMUNICATION_ERROR);
		return -1;
	}
	(*env)->GetByteArrayRegion(env, cmd, 0, cmdLen, (jbyte *) command);
	while (fgets(line, sizeof(line), card) != NULL) {
		if (sscanf(line, "%1099s %1099s", cmd_hex, resp_hex) != 2)
			continue;
		if (parse_hex(cmd_hex, line_cmd, sizeof(line_cmd)) == cmdLen && memcmp(line_cmd, command, cmdLen) == 0) {
			answer_len = parse_hex(resp_hex, answer, sizeof(answer));
			break;
		}
	}
	fclose(card);
	if (answer_len < 2) {
		set_status(env, self, SDSC_DEV_RESPONSE_FORMAT_ERROR);
		return -1;
	}
	if (answer_len > respLen) {
		set_status(env, self, SDSC_BUFFER_SMALL_ERROR);
		return -1;
	}
	(*env)->SetByteArrayRegion(env, resp, 0, answer_len, (jbyte *) answer);
	return answer_len;
}

JNIEXPORT jint JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCGetDeviceInfo(JNIEnv *env, jobject self, jint handle,
		jbyteArray info, jint size) {
	const char *path = device_of(env, self, handle);
	int len;

	if (path == NULL)
		return -1;
	len = strlen(path);
	if (len > size) {
		set_status(env, self, SDSC_BUFFER_SMALL_ERROR);
		return -1;
	}
	(*env)->SetByteArrayRegion(env, info, 0, len, (const jbyte *) path);
	return len;
}

JNIEXPORT jlong JNICALL Java_com_lorvalia_sesdapi_SESDAPI_JNISDSCGetDevChipCaps(JNIEnv *env, jobject self, jstring name) {
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	jlong caps = present(path) ? SDSCCAP_ONLINE : 0;

	(*env)->ReleaseStringUTFChars(env, name, path);
	set_status(env, self, 0);
	return caps;
}
