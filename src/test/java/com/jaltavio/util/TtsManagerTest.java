/*
 * Serves the back-office files over REST on port 5000, points RestClient.baseUrl there and drives
 * the TtsManager singleton. A speak with useSynthesizer on and no synthesizer must still call back
 * and leave the manager idle. In a queue, a phrase whose PCM the office holds must be fetched into
 * basePath byte for byte, while one it lacks is synthesized locally and uploaded. The engine, the
 * flag and the URL are saved first and restored in finally.
 */
package com.jaltavio.util;

import static com.jaltavio.util.KdsCenterTest.await;
import static org.junit.Assert.assertArrayEquals;

import com.iflytek.cloud.SpeechSynthesizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import stubs.host.BackOffice;
import stubs.host.RestHost;

/** J16: spoken names come from the back office's PCM cache, or from the engine and are then uploaded to it. */
@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {
    @Test
    public void speaksQueuedNamesThroughThePcmCache() throws Exception {
        RestHost rest = RestHost.start(BackOffice.load(Paths.get("stubs/host/data")), "127.0.0.1", 5000);
        String before = RestClient.baseUrl;
        RestClient.baseUrl = "http://127.0.0.1:5000/";
        TtsManager tts = TtsManager.getInstance(); // KDS_2_App.onCreate has started it
        SpeechSynthesizer engine = tts.synthesizer;
        try {
            // without an engine a phrase stays silent, but the task ends: voice goes on afterwards
            tts.useSynthesizer = true;
            tts.synthesizer = null;
            KdsCenterTest.Result said = new KdsCenterTest.Result();
            tts.speak("红烧肉", "1", 1, said);
            // Both conditions are needed: a value shows the callback ran, and !isBusy shows the
            // task ended, so the queue below is not held up.
            await(() -> said.value != null && !tts.isBusy());
            tts.useSynthesizer = false;
            tts.synthesizer = engine;

            tts.speakQueue(new ConcurrentLinkedQueue<>(Arrays.asList("欢迎使用厨房显示屏", "鱼香肉丝")), "1", 1);
            File synthesized = new File(tts.basePath + "0鱼香肉丝.pcm");
            // Waits for the upload and the local file together, since the comparison below reads
            // both.
            await(() -> rest.uploaded("pcm/0鱼香肉丝.pcm") != null && synthesized.isFile());
            assertArrayEquals(rest.uploaded("pcm/0鱼香肉丝.pcm"), Files.readAllBytes(synthesized.toPath()));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/host/data/files/pcm/0欢迎使用厨房显示屏.pcm")),
                    Files.readAllBytes(Paths.get(tts.basePath + "0欢迎使用厨房显示屏.pcm")));
        } finally {
            tts.synthesizer = engine;
            tts.useSynthesizer = false;
            RestClient.baseUrl = before;
            rest.stop();
        }
    }
}
