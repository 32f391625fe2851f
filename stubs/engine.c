/*
 * A plain stand-in for the speech engine and its native proxy, which can't be had here. It
 * implements every native of calmevio.tts.SynthesisProxy and TtsActivity.getAvailableLanguages.
 * The voices are the files in the data path named lll-CCC-name, the first line of each being the
 * voice's detail; speech is one tone per character (silence for a space).
 */
#include <jni.h>
#include <dirent.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENGINES 256
#define SAMPLE_RATE 16000
#define ENCODING_PCM_16BIT 2

struct engine {
	char path[4096];
	char **voices; /* voice ids, sorted */
	int count;
	int current; /* index of the loaded voice, -1 before any load */
	int volume, rate, pitch;
	volatile int stopped;
};

/* SynthesisProxy's data field holds an engine's slot here plus one, 0 for none. */
static struct engine *engines[MAX_ENGINES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const int ranges[3][2] = {{0, 100}, {50, 400}, {50, 200}};

static int compare(const void *a, const void *b) {
	return strcmp(*(char *const *) a, *(char *const *) b);
}

/* A new engine with the voices in the dataPath of "library=... dataPath=...". */
static struct engine *new_engine(JNIEnv *env, jstring params) {
	struct engine *e = calloc(1, sizeof *e);
	const char *p = (*env)->GetStringUTFChars(env, params, NULL), *path = strstr(p, "dataPath=");
	if (path) sscanf(path + 9, "%4095s", e->path);
	(*env)->ReleaseStringUTFChars(env, params, p);
	e->current = -1;
	e->volume = e->rate = e->pitch = 100;
	DIR *dir = opendir(e->path);
	struct dirent *entry;
	while (dir && (entry = readdir(dir))) {
		const char *n = entry->d_name;
		if (strlen(n) < 9 || n[3] != '-' || n[7] != '-') continue;
		e->voices = realloc(e->voices, (e->count + 1) * sizeof(char *));
		e->voices[e->count++] = strdup(n);
	}
	if (dir) closedir(dir);
	if (e->count) qsort(e->voices, e->count, sizeof(char *), compare);
	return e;
}

static void free_engine(struct engine *e) {
	for (int i = 0; i < e->count; i++) free(e->voices[i]);
	free(e->voices);
	free(e);
}

/* The voice ids, space-separated; null when there are none. */
static jstring join_voices(JNIEnv *env, struct engine *e) {
	if (!e || !e->count) return NULL;
	size_t size = 1;
	for (int i = 0; i < e->count; i++) size += strlen(e->voices[i]) + 1;
	char *s = calloc(size, 1);
	for (int i = 0; i < e->count; i++) strcat(strcat(s, i ? " " : ""), e->voices[i]);
	jstring result = (*env)->NewStringUTF(env, s);
	free(s);
	return result;
}

static jfieldID data_field(JNIEnv *env, jobject self) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "data", "I");
}

static struct engine *get_engine(JNIEnv *env, jobject self) {
	int handle = (*env)->GetIntField(env, self, data_field(env, self));
	return handle > 0 && handle <= MAX_ENGINES ? engines[handle - 1] : NULL;
}

/* TextToSpeech's code for how far voice id v matches: 2 language, country and variant (the
 * whole name or the part before '), 1 language and country, 0 language, -2 none. */
static int match(const char *v, const char *lang, const char *country, const char *variant) {
	if (strlen(lang) != 3 || strncmp(v, lang, 3)) return -2;
	if (strlen(country) != 3 || strncmp(v + 4, country, 3)) return 0;
	const char *name = v + 8, *quote = strchr(name, '\'');
	size_t n = strlen(variant);
	if (!strcmp(name, variant) || (quote && (size_t) (quote - name) == n && !strncmp(name, variant, n)))
		return 2;
	return 1;
}

/* The best code over all voices; index is set to the first voice that gives it. */
static int find(JNIEnv *env, struct engine *e, jstring lang, jstring country, jstring variant,
		int *index) {
	jstring given[3] = {lang, country, variant};
	const char *s[3];
	int result = -2;
	for (int i = 0; i < 3; i++) s[i] = given[i] ? (*env)->GetStringUTFChars(env, given[i], NULL) : "";
	for (int i = 0; e && i < e->count; i++) {
		int level = match(e->voices[i], s[0], s[1], s[2]);
		if (level > result) {
			result = level;
			*index = i;
		}
	}
	for (int i = 0; i < 3; i++) if (given[i]) (*env)->ReleaseStringUTFChars(env, given[i], s[i]);
	return result;
}

JNIEXPORT jint JNICALL Java_calmevio_tts_SynthesisProxy_create(JNIEnv *env, jobject self,
		jstring params) {
	struct engine *e = new_engine(env, params);
	int slot = 0;
	pthread_mutex_lock(&lock);
	while (slot < MAX_ENGINES && engines[slot]) slot++;
	if (slot < MAX_ENGINES) engines[slot] = e;
	pthread_mutex_unlock(&lock);
	if (slot == MAX_ENGINES) {
		free_engine(e);
		return -1;
	}
	(*env)->SetIntField(env, self, data_field(env, self), slot + 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_calmevio_tts_SynthesisProxy_destroy(JNIEnv *env, jobject self) {
	int handle = (*env)->GetIntField(env, self, data_field(env, self));
	if (handle <= 0 || handle > MAX_ENGINES) return -1;
	pthread_mutex_lock(&lock);
	free_engine(engines[handle - 1]);
	engines[handle - 1] = NULL;
	pthread_mutex_unlock(&lock);
	(*env)->SetIntField(env, self, data_field(env, self), 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_calmevio_tts_SynthesisProxy_setProperty(JNIEnv *env, jobject self,
		jint key, jint value) {
	struct engine *e = get_engine(env, self);
	if (!e || key < 8 || key > 10 || value < ranges[key - 8][0] || value > ranges[key - 8][1])
		return -1;
	int *property[3] = {&e->volume, &e->rate, &e->pitch};
	*property[key - 8] = value;
	return 0;
}

JNIEXPORT jstring JNICALL Java_calmevio_tts_SynthesisProxy_getAvailableLanguages(JNIEnv *env,
		jobject self) {
	return join_voices(env, get_engine(env, self));
}

JNIEXPORT jstring JNICALL Java_calmevio_tts_TtsActivity_getAvailableLanguages(JNIEnv *env,
		jobject self, jstring params) {
	struct engine *e = new_engine(env, params);
	jstring result = join_voices(env, e);
	free_engine(e);
	return result;
}

/* The first line of the file of the voice with this name; null when there is none. */
JNIEXPORT jstring JNICALL Java_calmevio_tts_SynthesisProxy_getVoiceDetail(JNIEnv *env,
		jobject self, jstring voice) {
	struct engine *e = get_engine(env, self);
	const char *name = (*env)->GetStringUTFChars(env, voice, NULL);
	char line[256] = "", file[8192];
	int found = -1;
	for (int i = 0; e && i < e->count && found < 0; i++)
		if (!strcmp(e->voices[i] + 8, name)) found = i;
	(*env)->ReleaseStringUTFChars(env, voice, name);
	if (found < 0) return NULL;
	snprintf(file, sizeof file, "%s/%s", e->path, e->voices[found]);
	FILE *f = fopen(file, "r");
	if (f && fgets(line, sizeof line, f)) line[strcspn(line, "\r\n")] = 0;
	if (f) fclose(f);
	return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jobjectArray JNICALL Java_calmevio_tts_SynthesisProxy_getLanguage(JNIEnv *env,
		jobject self) {
	struct engine *e = get_engine(env, self);
	if (!e || e->current < 0) return NULL;
	const char *v = e->voices[e->current];
	char lang[4], country[4];
	snprintf(lang, sizeof lang, "%s", v);
	snprintf(country, sizeof country, "%s", v + 4);
	jobjectArray result = (*env)->NewObjectArray(env, 3,
		(*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, lang));
	(*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, country));
	(*env)->SetObjectArrayElement(env, result, 2, (*env)->NewStringUTF(env, v + 8));
	return result;
}

JNIEXPORT jint JNICALL Java_calmevio_tts_SynthesisProxy_isLanguageAvailable(JNIEnv *env,
		jobject self, jstring lang, jstring country, jstring variant) {
	int index;
	return find(env, get_engine(env, self), lang, country, variant, &index);
}

JNIEXPORT jint JNICALL Java_calmevio_tts_SynthesisProxy_loadLanguage(JNIEnv *env, jobject self,
		jstring lang, jstring country, jstring variant) {
	struct engine *e = get_engine(env, self);
	int index, result = find(env, e, lang, country, variant, &index);
	if (result >= 0) e->current = index;
	return result;
}

JNIEXPORT jint JNICALL Java_calmevio_tts_SynthesisProxy_stop(JNIEnv *env, jobject self) {
	struct engine *e = get_engine(env, self);
	if (!e) return -1;
	e->stopped = 1;
	return 0;
}

/* Per character a tone of 50 ms x 100 / rate at 200 Hz x pitch / 100, in 16-bit mono PCM. */
JNIEXPORT jint JNICALL Java_calmevio_tts_SynthesisProxy_synthesizeText(JNIEnv *env, jobject self,
		jstring text, jobject callback) {
	struct engine *e = get_engine(env, self);
	if (!e || e->current < 0) return -1;
	e->stopped = 0;
	jclass type = (*env)->GetObjectClass(env, callback);
	jmethodID available = (*env)->GetMethodID(env, type, "audioAvailable", "([BII)I");
	(*env)->CallIntMethod(env, callback, (*env)->GetMethodID(env, type, "start", "(III)I"),
		SAMPLE_RATE, ENCODING_PCM_16BIT, 1);
	int max_size = (*env)->CallIntMethod(env, callback,
		(*env)->GetMethodID(env, type, "getMaxBufferSize", "()I"));
	int samples = SAMPLE_RATE / 20 * 100 / e->rate, size = samples * 2;
	double step = 2 * M_PI * 200.0 * e->pitch / 100 / SAMPLE_RATE, amplitude = 300.0 * e->volume;
	short *pcm = malloc(size);
	jbyteArray buffer = (*env)->NewByteArray(env, max_size);
	jsize length = (*env)->GetStringLength(env, text);
	const jchar *chars = (*env)->GetStringChars(env, text, NULL);
	for (jsize i = 0; i < length && !e->stopped; i++) {
		for (int k = 0; k < samples; k++)
			pcm[k] = chars[i] == ' ' ? 0 : (short) (amplitude * sin(step * k));
		for (int offset = 0; offset < size; offset += max_size) {
			int n = size - offset < max_size ? size - offset : max_size;
			(*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *) pcm + offset);
			(*env)->CallIntMethod(env, callback, available, buffer, 0, n);
		}
	}
	(*env)->ReleaseStringChars(env, text, chars);
	free(pcm);
	(*env)->CallIntMethod(env, callback, (*env)->GetMethodID(env, type, "done", "()I"));
	return 0;
}
