/*
 * Stand-in for the game's native engine (liborbital), whose source is not part of this project.
 * It plays the plainest game through the same JNI surface: it keeps the settings it is given,
 * starts the track's music through the Java audio callbacks, counts each touch it is sent as a
 * hit (up to the track's number of notes; a touch on the pause button in the top-right corner
 * opens the pause menu instead), honours pause, resume and the request to end, and when the
 * playback position passes the song's end reports the game with noteGameProgress and gameEnd.
 * On a first game (showLuaTutorial not "NO") it shows its tutorial alert before the music
 * starts. Calibration games measure the average time between each touch and the nearest note.
 * A challenge replays the challenger's recording (secondPlayerRecording) as the second player,
 * each of its taps within the song a hit, and player one wins by scoring more.
 * It draws nothing. nativePListBinaryToXml writes the XML form of a binary plist file.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_NOTES 4096
#define MAX_TAPS 4096

static struct {
	char trackPath[512];
	int level, players, calibration, challenge, tutorial;
	double notes[MAX_NOTES];
	int noteCount;
	double taps[MAX_TAPS];
	int tapCount;
	int playing, paused, waitingAlert, audioStarted, shouldEnd;
	int hits, streak, bestStreak, rivalHits;
	double position, duration, marginSum;
} game;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject app;

/* ---- calls into AndroidApplication ---- */

static jobject application(JNIEnv *env) {
	if (app == NULL) {
		jclass type = (*env)->FindClass(env, "com/quaredor/orbital/AndroidApplication");
		jmethodID getInstance = (*env)->GetStaticMethodID(env, type, "getInstance", "()Lcom/quaredor/orbital/AndroidApplication;");
		app = (*env)->NewGlobalRef(env, (*env)->CallStaticObjectMethod(env, type, getInstance));
	}
	return app;
}

static jmethodID method(JNIEnv *env, const char *name, const char *signature) {
	jclass type = (*env)->GetObjectClass(env, application(env));
	return (*env)->GetMethodID(env, type, name, signature);
}

static void callVoid(JNIEnv *env, const char *name) {
	(*env)->CallVoidMethod(env, application(env), method(env, name, "()V"));
}

static void callString(JNIEnv *env, const char *name, const char *text) {
	jstring string = (*env)->NewStringUTF(env, text);
	(*env)->CallVoidMethod(env, application(env), method(env, name, "(Ljava/lang/String;)V"), string);
	(*env)->DeleteLocalRef(env, string);
}

/* readAsset's bytes as a 0-terminated string; the caller frees it. */
static char *readAsset(JNIEnv *env, const char *name) {
	jstring string = (*env)->NewStringUTF(env, name);
	jbyteArray bytes = (*env)->CallObjectMethod(env, application(env), method(env, "readAsset", "(Ljava/lang/String;)[B"), string);
	jsize length = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
	char *text = calloc(length + 1, 1);
	if (length > 0)
		(*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) text);
	return text;
}

/* ---- the settings plist ---- */

/* The text after <key>name</key>, or NULL. */
static const char *after(const char *xml, const char *name) {
	char key[128];
	snprintf(key, sizeof key, "<key>%s</key>", name);
	const char *found = strstr(xml, key);
	if (found == NULL)
		return NULL;
	found += strlen(key);
	while (*found == ' ' || *found == '\n' || *found == '\t' || *found == '\r')
		found++;
	return found;
}

static int intValue(const char *xml, const char *name) {
	const char *value = after(xml, name);
	return value != NULL && strncmp(value, "<integer>", 9) == 0 ? atoi(value + 9) : 0;
}

static int boolValue(const char *xml, const char *name) {
	const char *value = after(xml, name);
	return value != NULL && (strncmp(value, "<true/>", 7) == 0 || strncmp(value, "<integer>1<", 11) == 0);
}

static void stringValue(const char *xml, const char *name, char *out, size_t size) {
	const char *value = after(xml, name);
	out[0] = 0;
	if (value != NULL && strncmp(value, "<string>", 8) == 0) {
		const char *end = strstr(value, "</string>");
		size_t length = end == NULL ? 0 : (size_t) (end - value - 8);
		if (length >= size)
			length = size - 1;
		memcpy(out, value + 8, length);
		out[length] = 0;
	}
}

/* The notes: the <real> times of the "notes" array of the track's XML form. */
static void readNotes(JNIEnv *env) {
	char name[600];
	snprintf(name, sizeof name, "Resources/%s/taptrack.ttr2_track.xml", game.trackPath);
	char *xml = readAsset(env, name);
	const char *p = after(xml, "notes");
	const char *end = p == NULL ? NULL : strstr(p, "</array>");
	game.noteCount = 0;
	while (p != NULL && (p = strstr(p, "<real>")) != NULL && p < end && game.noteCount < MAX_NOTES) {
		game.notes[game.noteCount++] = atof(p + 6);
		p += 6;
	}
	free(xml);
}

/* ---- the game ---- */

static int finished(void) {
	return game.playing && !game.paused && !game.waitingAlert
			&& (game.shouldEnd || game.position >= game.duration - 0.0005);
}

/* Writes the recording of the player's taps and gives its path. */
static void writeRecording(JNIEnv *env, char *path, size_t size) {
	jstring dir = (*env)->CallObjectMethod(env, application(env), method(env, "getExternalPath", "()Ljava/lang/String;"));
	const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(path, size, "%s/recording.plist", chars);
	(*env)->ReleaseStringUTFChars(env, dir, chars);
	FILE *file = fopen(path, "w");
	if (file == NULL) {
		path[0] = 0;
		return;
	}
	fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>level</key><integer>%d</integer><key>taps</key><array>", game.level);
	for (int i = 0; i < game.tapCount; i++)
		fprintf(file, "<real>%.3f</real>", game.taps[i]);
	fprintf(file, "</array></dict></plist>\n");
	fclose(file);
}

static void appendPlayer(char *out, size_t size, int score, int streak, int hits, double percentage, double margin, const char *recording) {
	size_t used = strlen(out);
	snprintf(out + used, size - used,
			"<dict><key>score</key><integer>%d</integer><key>bestStreak</key><integer>%d</integer>"
			"<key>totalHit</key><integer>%d</integer><key>hitPercentage</key><real>%.4f</real>"
			"<key>numberOfCatchups</key><integer>0</integer><key>sequencesHit</key><integer>0</integer>"
			"<key>sequencesDeployed</key><integer>0</integer><key>weaponsDeployed</key><integer>0</integer>"
			"<key>averageMargin</key><real>%.4f</real>%s%s%s</dict>",
			score, streak, hits, percentage, margin,
			recording[0] ? "<key>recording</key><string>" : "", recording, recording[0] ? "</string>" : "");
}

/* Reports the game, as it stands, to Java: progress, the challenge outro, then its end. */
static void endGame(JNIEnv *env) {
	char recording[600], id[64], state[8192];
	int reachedEnd = !game.shouldEnd;
	double percentage = game.noteCount > 0 ? (double) game.hits / game.noteCount : 0;
	double margin = game.tapCount > 0 ? game.marginSum / game.tapCount : 0;
	writeRecording(env, recording, sizeof recording);
	jstring uuid = (*env)->CallObjectMethod(env, application(env), method(env, "createUUIDString", "()Ljava/lang/String;"));
	const char *chars = (*env)->GetStringUTFChars(env, uuid, NULL);
	snprintf(id, sizeof id, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, uuid, chars);

	snprintf(state, sizeof state, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>game</key><dict><key>players</key><array>");
	int score = game.hits * 100 * game.level, rivalScore = game.rivalHits * 100 * game.level;
	appendPlayer(state, sizeof state, score, game.bestStreak, game.hits, percentage, margin, recording);
	appendPlayer(state, sizeof state, rivalScore, game.rivalHits, game.rivalHits,
			game.noteCount > 0 ? (double) game.rivalHits / game.noteCount : 0, 0, "");
	size_t used = strlen(state);
	snprintf(state + used, sizeof state - used,
			"</array><key>totalTaps</key><integer>%d</integer><key>gameTime</key><real>%.3f</real>"
			"<key>lastTapperTime</key><real>%.3f</real></dict>"
			"<key>gameUniqueIdentifier</key><string>%s</string><key>fingerprint</key><string>%08x</string>"
			"<key>showLuaTutorial</key><string>NO</string><key>kTTRHasEverUsedAnItem</key><false/></dict></plist>\n",
			game.tapCount, game.duration, reachedEnd ? game.duration : game.position, id,
			(unsigned) (game.hits * 2654435761u ^ (unsigned) game.tapCount));

	callString(env, "noteGameProgress", state);
	if (game.challenge) {
		jmethodID outro = method(env, "challengeOutro", "(ZZ)V");
		(*env)->CallVoidMethod(env, application(env), outro, (jboolean) reachedEnd, (jboolean) (reachedEnd && score > rivalScore));
	}
	callVoid(env, "audioStop");
	callString(env, "gameEnd", state);
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeInit(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	if (app == NULL)
		app = (*env)->NewGlobalRef(env, thiz);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeRelease(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	game.playing = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativePause(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	int pause = game.playing && !game.paused;
	game.paused = 1;
	pthread_mutex_unlock(&lock);
	if (pause && game.audioStarted)
		callVoid(env, "audioPause");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeResume(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	int resume = game.playing && game.paused && !game.waitingAlert;
	game.paused = 0;
	pthread_mutex_unlock(&lock);
	if (resume && game.audioStarted)
		callVoid(env, "audioResume");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeRestart(JNIEnv *env, jobject thiz) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeOnEvent(JNIEnv *env, jobject thiz, jstring event) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeOnTouchDown(JNIEnv *env, jobject thiz, jint id, jfloat x, jfloat y, jfloat z, jfloat d) {
	pthread_mutex_lock(&lock);
	int pauseButton = x > 280 && y < 40;
	if (game.playing && !game.paused && !game.waitingAlert && !pauseButton && game.tapCount < MAX_TAPS) {
		double nearest = 1e9;
		for (int i = 0; i < game.noteCount; i++)
			if (fabs(game.position - game.notes[i]) < fabs(nearest))
				nearest = game.position - game.notes[i];
		if (game.noteCount > 0)
			game.marginSum += nearest;
		game.taps[game.tapCount++] = game.position;
		if (game.hits < game.noteCount) {
			game.hits++;
			if (++game.streak > game.bestStreak)
				game.bestStreak = game.streak;
		}
	}
	pthread_mutex_unlock(&lock);
	if (pauseButton && game.playing) {
		jmethodID controls = method(env, "displayGameControls", "(Z)V");
		(*env)->CallVoidMethod(env, application(env), controls, JNI_TRUE);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeOnTouchMove(JNIEnv *env, jobject thiz, jint id, jfloat x, jfloat y, jfloat z, jfloat d) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeOnTouchUp(JNIEnv *env, jobject thiz, jint id, jfloat x, jfloat y, jfloat z, jfloat d) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeOnTouchCancel(JNIEnv *env, jobject thiz, jint id, jfloat x, jfloat y, jfloat z, jfloat d) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeOnAcceleration(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeGameShouldEnd(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	game.shouldEnd = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

/* The player dismissed the engine's alert: the game goes on, starting the music if it had not. */
JNIEXPORT void JNICALL Java_com_quaredor_orbital_AndroidApplication_nativeAlertViewClickedButtonAtIndex(JNIEnv *env, jobject thiz, jint alertId, jint index) {
	pthread_mutex_lock(&lock);
	int start = game.playing && game.waitingAlert && !game.audioStarted;
	int resume = game.playing && game.waitingAlert && game.audioStarted;
	game.waitingAlert = 0;
	game.paused = 0;
	game.audioStarted |= start;
	pthread_mutex_unlock(&lock);
	if (start)
		callVoid(env, "audioStart");
	else if (resume)
		callVoid(env, "audioResume");
}

JNIEXPORT jboolean JNICALL Java_com_tortelix_ttr_GameRenderer_nativePlayWithSettings(JNIEnv *env, jclass type, jstring settings) {
	const char *xml = (*env)->GetStringUTFChars(env, settings, NULL);
	char tutorial[32], uid[512], audio[600], rival[600];
	pthread_mutex_lock(&lock);
	memset(&game, 0, sizeof game);
	stringValue(xml, "trackPath", game.trackPath, sizeof game.trackPath);
	game.level = intValue(xml, "level");
	game.players = intValue(xml, "numberOfPlayers");
	game.calibration = boolValue(xml, "isCalibration");
	game.challenge = after(xml, "challengeId") != NULL;
	stringValue(xml, "showLuaTutorial", tutorial, sizeof tutorial);
	stringValue(xml, "secondPlayerRecording", rival, sizeof rival);
	game.tutorial = strcmp(tutorial, "NO") != 0 && !game.calibration;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, settings, xml);

	const char *name = strrchr(game.trackPath, '/');
	snprintf(uid, sizeof uid, "%s", name == NULL ? game.trackPath : name + 1);
	if (strstr(uid, ".track") != NULL)
		*strstr(uid, ".track") = 0;
	snprintf(audio, sizeof audio, "Resources/%s/audio.m4a", game.trackPath);
	readNotes(env);

	jstring audioPath = (*env)->NewStringUTF(env, audio), trackId = (*env)->NewStringUTF(env, uid);
	jint loaded = (*env)->CallIntMethod(env, application(env), method(env, "audioInit", "(Ljava/lang/String;Ljava/lang/String;)I"), audioPath, trackId);
	double duration = (*env)->CallDoubleMethod(env, application(env), method(env, "getPlaybackDuration", "()D"));
	jmethodID window = method(env, "setupSongWindowWithWindowSize", "(DD)V");
	(*env)->CallVoidMethod(env, application(env), window, 0.0, duration);

	if (game.challenge) {
		FILE *file = fopen(rival, "r");
		static char recording[65536];
		recording[0] = 0;
		if (file != NULL) {
			recording[fread(recording, 1, sizeof recording - 1, file)] = 0;
			fclose(file);
		}
		for (const char *p = after(recording, "taps"); p != NULL && (p = strstr(p, "<real>")) != NULL; p += 6)
			if (atof(p + 6) < duration && game.rivalHits < game.noteCount)
				game.rivalHits++;
	}
	pthread_mutex_lock(&lock);
	game.duration = loaded == 0 ? duration : 0;
	game.playing = 1;
	game.waitingAlert = game.tutorial && loaded == 0;
	game.audioStarted = loaded == 0 && !game.waitingAlert;
	pthread_mutex_unlock(&lock);
	if (game.waitingAlert) {
		jstring title = (*env)->NewStringUTF(env, "How to play");
		jstring message = (*env)->NewStringUTF(env, "Tap the screen each time a gem crosses the line.");
		jstring button = (*env)->NewStringUTF(env, "Got it");
		jmethodID alert = method(env, "showUIAlertView", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
		(*env)->CallVoidMethod(env, application(env), alert, 1, title, message, button);
	} else if (game.audioStarted) {
		callVoid(env, "audioStart");
	}
	return loaded == 0;
}

JNIEXPORT void JNICALL Java_com_tortelix_ttr_GameRenderer_nativeRender(JNIEnv *env, jclass type, jdouble position, jdouble volume) {
	pthread_mutex_lock(&lock);
	if (game.playing && !game.paused && !game.waitingAlert)
		game.position = position;
	int end = finished();
	if (end)
		game.playing = 0;
	pthread_mutex_unlock(&lock);
	if (end)
		endGame(env);
}

JNIEXPORT void JNICALL Java_com_tortelix_ttr_GameRenderer_nativeResize(JNIEnv *env, jclass type, jint w, jint h) {
}

JNIEXPORT void JNICALL Java_com_tortelix_ttr_GameRenderer_nativeProcessTextures(JNIEnv *env, jclass type) {
}

JNIEXPORT void JNICALL Java_com_tortelix_ttr_GameRenderer_nativeRestoreTextures(JNIEnv *env, jclass type) {
}

/* ---- binary plist to XML ---- */

typedef struct {
	const unsigned char *bytes;
	size_t length, offsetTable;
	int offsetSize, refSize;
	unsigned long long objects;
	FILE *out;
} BPList;

static unsigned long long bigEndian(const unsigned char *p, int size) {
	unsigned long long value = 0;
	for (int i = 0; i < size; i++)
		value = value << 8 | p[i];
	return value;
}

/* Where object number n starts, or 0 when that is outside the file. */
static size_t objectAt(BPList *plist, unsigned long long n) {
	size_t entry = plist->offsetTable + n * plist->offsetSize;
	if (n >= plist->objects || entry + plist->offsetSize > plist->length)
		return 0;
	size_t at = bigEndian(plist->bytes + entry, plist->offsetSize);
	return at < plist->length ? at : 0;
}

/* The count of a marker, and where the object's contents start. */
static unsigned long long count(BPList *plist, size_t at, size_t *contents) {
	unsigned long long n = plist->bytes[at] & 0x0f;
	*contents = at + 1;
	if (n == 0x0f && at + 1 < plist->length) {
		int size = 1 << (plist->bytes[at + 1] & 0x0f);
		n = bigEndian(plist->bytes + at + 2, size);
		*contents = at + 2 + size;
	}
	return n;
}

static void escaped(FILE *out, const char *text, size_t length) {
	for (size_t i = 0; i < length; i++) {
		char c = text[i];
		if (c == '&') fputs("&amp;", out);
		else if (c == '<') fputs("&lt;", out);
		else if (c == '>') fputs("&gt;", out);
		else fputc(c, out);
	}
}

static void utf16(FILE *out, const unsigned char *p, unsigned long long chars) {
	for (unsigned long long i = 0; i < chars; i++) {
		unsigned c = p[2 * i] << 8 | p[2 * i + 1];
		if (c >= 0xd800 && c < 0xdc00 && i + 1 < chars) {
			c = 0x10000 + ((c - 0xd800) << 10) + ((p[2 * i + 2] << 8 | p[2 * i + 3]) - 0xdc00);
			i++;
		}
		char buffer[4];
		int n;
		if (c < 0x80) { buffer[0] = c; n = 1; }
		else if (c < 0x800) { buffer[0] = 0xc0 | c >> 6; buffer[1] = 0x80 | (c & 0x3f); n = 2; }
		else if (c < 0x10000) { buffer[0] = 0xe0 | c >> 12; buffer[1] = 0x80 | (c >> 6 & 0x3f); buffer[2] = 0x80 | (c & 0x3f); n = 3; }
		else { buffer[0] = 0xf0 | c >> 18; buffer[1] = 0x80 | (c >> 12 & 0x3f); buffer[2] = 0x80 | (c >> 6 & 0x3f); buffer[3] = 0x80 | (c & 0x3f); n = 4; }
		escaped(out, buffer, n);
	}
}

static void base64(FILE *out, const unsigned char *p, unsigned long long length) {
	static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	for (unsigned long long i = 0; i < length; i += 3) {
		unsigned v = p[i] << 16 | (i + 1 < length ? p[i + 1] << 8 : 0) | (i + 2 < length ? p[i + 2] : 0);
		fputc(digits[v >> 18 & 63], out);
		fputc(digits[v >> 12 & 63], out);
		fputc(i + 1 < length ? digits[v >> 6 & 63] : '=', out);
		fputc(i + 2 < length ? digits[v & 63] : '=', out);
	}
}

static int writeObject(BPList *plist, unsigned long long n, int depth);

static int writeRefs(BPList *plist, size_t at, unsigned long long refs, int depth, const char *keyTag) {
	for (unsigned long long i = 0; i < refs; i++) {
		size_t ref = at + i * plist->refSize;
		if (ref + plist->refSize > plist->length)
			return 0;
		if (keyTag != NULL) {
			size_t key = objectAt(plist, bigEndian(plist->bytes + ref, plist->refSize)), contents;
			if (key == 0 || (plist->bytes[key] >> 4 != 5 && plist->bytes[key] >> 4 != 6))
				return 0;
			unsigned long long chars = count(plist, key, &contents);
			if (contents + chars * (plist->bytes[key] >> 4 == 6 ? 2 : 1) > plist->length)
				return 0;
			fputs("<key>", plist->out);
			if (plist->bytes[key] >> 4 == 5)
				escaped(plist->out, (const char *) plist->bytes + contents, chars);
			else
				utf16(plist->out, plist->bytes + contents, chars);
			fputs("</key>", plist->out);
			if (!writeObject(plist, bigEndian(plist->bytes + ref + refs * plist->refSize, plist->refSize), depth + 1))
				return 0;
		} else if (!writeObject(plist, bigEndian(plist->bytes + ref, plist->refSize), depth + 1)) {
			return 0;
		}
	}
	return 1;
}

static int writeObject(BPList *plist, unsigned long long n, int depth) {
	size_t at = objectAt(plist, n), contents;
	if (at == 0 || depth > 64)
		return 0;
	unsigned char marker = plist->bytes[at];
	unsigned long long length;
	FILE *out = plist->out;
	switch (marker >> 4) {
	case 0x0:
		if (marker == 0x08) fputs("<false/>", out);
		else if (marker == 0x09) fputs("<true/>", out);
		else return 0;
		return 1;
	case 0x1:
		if (at + 1 + (1 << (marker & 0x0f)) > plist->length) return 0;
		length = bigEndian(plist->bytes + at + 1, 1 << (marker & 0x0f));
		fprintf(out, "<integer>%lld</integer>", (long long) length);
		return 1;
	case 0x2:
	case 0x3: {
		int size = marker >> 4 == 3 ? 8 : 1 << (marker & 0x0f);
		if (at + 1 + size > plist->length || (size != 4 && size != 8)) return 0;
		unsigned long long bits = bigEndian(plist->bytes + at + 1, size);
		double value;
		if (size == 4) { unsigned b = (unsigned) bits; float f; memcpy(&f, &b, 4); value = f; }
		else memcpy(&value, &bits, 8);
		if (marker >> 4 == 2) {
			fprintf(out, "<real>%.17g</real>", value);
		} else {
			long long seconds = (long long) floor(value) + 978307200LL, days = seconds / 86400, rest = seconds % 86400;
			if (rest < 0) { rest += 86400; days--; }
			/* civil date from days since 1970-01-01 */
			long long z = days + 719468, era = (z >= 0 ? z : z - 146096) / 146097, doe = z - era * 146097;
			long long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365, doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
			long long mp = (5 * doy + 2) / 153, day = doy - (153 * mp + 2) / 5 + 1, month = mp < 10 ? mp + 3 : mp - 9;
			fprintf(out, "<date>%04lld-%02lld-%02lldT%02lld:%02lld:%02lldZ</date>", yoe + era * 400 + (month <= 2),
					month, day, rest / 3600, rest / 60 % 60, rest % 60);
		}
		return 1;
	}
	case 0x4:
		length = count(plist, at, &contents);
		if (contents + length > plist->length) return 0;
		fputs("<data>", out);
		base64(out, plist->bytes + contents, length);
		fputs("</data>", out);
		return 1;
	case 0x5:
	case 0x6:
		length = count(plist, at, &contents);
		if (contents + length * (marker >> 4 == 6 ? 2 : 1) > plist->length) return 0;
		fputs("<string>", out);
		if (marker >> 4 == 5)
			escaped(out, (const char *) plist->bytes + contents, length);
		else
			utf16(out, plist->bytes + contents, length);
		fputs("</string>", out);
		return 1;
	case 0xa:
		length = count(plist, at, &contents);
		fputs("<array>", out);
		if (!writeRefs(plist, contents, length, depth, NULL)) return 0;
		fputs("</array>", out);
		return 1;
	case 0xd:
		length = count(plist, at, &contents);
		fputs("<dict>", out);
		if (!writeRefs(plist, contents, length, depth, "key")) return 0;
		fputs("</dict>", out);
		return 1;
	default:
		return 0;
	}
}

/* 0 when the XML form was written, -1 when the file is no binary plist this reads. */
JNIEXPORT jint JNICALL Java_com_quaredor_orbital_AndroidApplication_nativePListBinaryToXml(JNIEnv *env, jobject thiz, jstring binaryPath, jstring xmlPath) {
	const char *from = (*env)->GetStringUTFChars(env, binaryPath, NULL);
	const char *to = (*env)->GetStringUTFChars(env, xmlPath, NULL);
	int result = -1;
	FILE *in = fopen(from, "rb");
	unsigned char *bytes = NULL;
	long length = 0;
	if (in != NULL && fseek(in, 0, SEEK_END) == 0 && (length = ftell(in)) > 40) {
		bytes = malloc(length);
		rewind(in);
		if (fread(bytes, 1, length, in) != (size_t) length)
			length = 0;
	}
	if (in != NULL)
		fclose(in);
	if (bytes != NULL && length > 40 && memcmp(bytes, "bplist00", 8) == 0) {
		const unsigned char *trailer = bytes + length - 32;
		BPList plist = { bytes, (size_t) length, bigEndian(trailer + 24, 8), trailer[6], trailer[7], bigEndian(trailer + 8, 8), NULL };
		unsigned long long top = bigEndian(trailer + 16, 8);
		if (plist.offsetSize >= 1 && plist.offsetSize <= 8 && plist.refSize >= 1 && plist.refSize <= 8
				&& (plist.out = fopen(to, "w")) != NULL) {
			fputs("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n", plist.out);
			result = writeObject(&plist, top, 0) ? 0 : -1;
			fputs("\n</plist>\n", plist.out);
			fclose(plist.out);
			if (result != 0)
				remove(to);
		}
	}
	free(bytes);
	(*env)->ReleaseStringUTFChars(env, binaryPath, from);
	(*env)->ReleaseStringUTFChars(env, xmlPath, to);
	return result;
}
