// LBTalking's native library "soundtouch": JNI glue over SoundTouch (Debian's libsoundtouch).
// One SoundTouch pipeline, mono at the recording frequency, takes the recorded 16-bit samples as
// they come and gives back the changed voice. The game's values are changes, 0 keeping the voice:
// pitch in semitones, tempo and rate in percent.

#include <jni.h>
#include <SoundTouch.h>

#include <vector>

using soundtouch::SAMPLETYPE;
using soundtouch::SoundTouch;

static SoundTouch soundTouch;

extern "C" JNIEXPORT void JNICALL
Java_com_fenvabex_media_LBTalking_initSoundTouch(JNIEnv *, jclass, jint frequency) {
    soundTouch.clear();
    soundTouch.setSampleRate((unsigned) frequency);
    soundTouch.setChannels(1);
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_fenvabex_media_LBTalking_getVersionString(JNIEnv *env, jclass) {
    return env->NewStringUTF(SoundTouch::getVersionString());
}

// Puts len samples of in through the pipeline and writes what is ready, up to out_len samples,
// to out; returns how many it wrote. What doesn't fit stays for the next call.
extern "C" JNIEXPORT jint JNICALL
Java_com_fenvabex_media_LBTalking_callSoundTouch(JNIEnv *env, jclass, jshortArray in, jint len,
                                                 jshortArray out, jint out_len,
                                                 jfloat pitch, jfloat tempo, jfloat rate) {
    soundTouch.setPitchSemiTones(pitch);
    soundTouch.setTempoChange(tempo);
    soundTouch.setRateChange(rate);

    std::vector<SAMPLETYPE> samples(len > out_len ? len : out_len);
    jshort *input = env->GetShortArrayElements(in, nullptr);
    for (jint i = 0; i < len; i++) samples[i] = input[i] / 32768.0f;
    env->ReleaseShortArrayElements(in, input, JNI_ABORT);
    soundTouch.putSamples(samples.data(), (unsigned) len);

    jint received = (jint) soundTouch.receiveSamples(samples.data(), (unsigned) out_len);
    jshort *output = env->GetShortArrayElements(out, nullptr);
    for (jint i = 0; i < received; i++) {
        float v = samples[i] * 32768.0f;
        output[i] = (jshort) (v > 32767.0f ? 32767.0f : (v < -32768.0f ? -32768.0f : v));
    }
    env->ReleaseShortArrayElements(out, output, 0);
    return received;
}
