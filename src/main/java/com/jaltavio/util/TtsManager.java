/*
 * Turns comma-separated phrases into PCM clips and plays them at 16 kHz mono 16-bit. Each phrase
 * is looked up as a file, downloaded, or synthesized by the speech SDK, one fetch at a time under
 * fetchLock. speak and speakQueue do the work on background threads and count themselves in
 * pendingTasks; isBusy reads that counter. The shared speaking flag is raised before each fetch
 * and cleared by the download or synthesis callbacks, releasing the fetching thread's wait. init
 * must run first, since it creates the synthesizer and fixes basePath. Synthesized clips land in
 * basePath/cache/ until cleanCache uploads them and moves them up to basePath.
 */
package com.jaltavio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import bst.func;

import app.support.ResultCallback;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.msc.util.log.DebugLog;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.Sentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.Vector;

public class TtsManager {

	public static final String TAG = "QSpeech";

	// ===== 核心SDK组件 =====
	public SpeechSynthesizer synthesizer;


	// ===== 播放控制 =====
	public int bufferPercent = 0;    // 语音缓存百分比
	public int speakPercent = 0;     // 语音播放进度百分比
	/**
	 * Receives the raw audio chunks that synthListener.onEvent delivers for event 21001.
	 */
	public Vector<byte[]> audioBuffers = new Vector<>();
	public final String engineType = "cloud"; // 在线合成引擎
	public final String voiceName = "xiaoyan";        // 发音人
	public String basePath = Environment.getExternalStorageDirectory()+"/msc/";        // 音频文件目录
	public boolean speaking = false;        // 是否正在等待合成或下载
	private final Object fetchLock = new Object(); // 下载或合成一次只做一个
	public String log = "";        // 运行日志
	/**
	 * Changed only inside synchronized(this) blocks; volatile lets isBusy read it without the
	 * lock.
	 */
	public volatile int pendingTasks = 0;        // 进行中的播报任务数
	public boolean useSynthesizer = false;        // 直接用合成引擎，不先下载

	// ===== 单例模式 =====
	public static final TtsManager INSTANCE = new TtsManager();
	public TtsManager(){}
	public static TtsManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates a streaming AudioTrack and writes each file whole in list order, pausing 400 ms
	 * after each write. At 16000 samples/s and 2 bytes per sample, a 64000-byte file holds 2
	 * seconds of sound. A null list returns false, an empty list plays nothing and returns true,
	 * and any read error stops and releases the track and returns false.
	 */
	public final boolean playPcmFiles(ArrayList<String> names)
	{
		if (names == null) {
			return false;
		}

		int bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track;
		byte[] buffers;
		int len = 0;
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		track.play(); //start playing pcm
		for (String name : names) {
			File file = new File(name); //read every pcm files
			// The file length sizes the array and is also the byte count passed to write.
			int sfileLen = (int) file.length();
			buffers = new byte[sfileLen];
			try (FileInputStream fin = SentryFileInputStream.Factory.create(new FileInputStream(file), file)) {
				len = fin.read(buffers);
				log += "\n读取 :" + len;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				log += "\n错误 :文件不存在";
				track.stop();
				track.release();
				return false;
			} catch (IOException e) {
				log += "\n错误 :" + e.getLocalizedMessage();
				e.printStackTrace();
				track.stop();
				track.release();
				return false;
			}
			track.write(buffers, 0, sfileLen);
			log += "\nAudio缓冲 :" + name + " len:" + sfileLen;
			// 每个文件写入后暂停400毫秒
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}
		}
		track.stop();
		track.release();
		return true;
	}

	/**
	 * 初始化
	 */
	public void init(Context context,String screen) {
		// 读取ip地址并检查
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The stored proxy host is trimmed; a blank value is treated like having no proxy.
		String ip_temp = settings.getString("next_ip", "");
		ip_temp = ip_temp.trim();

		boolean isSetProxy = settings.getBoolean("useproxy", false);
		if (!isSetProxy || ip_temp.trim().equals("")) {
			SpeechUtility.createUtility(context, "appid="
					+ screen);
		} else {
			// With the proxy switch on and a host set, the SDK is told to route through that host
			// on port 8080.
			SpeechUtility.createUtility(
					context,
					"appid=" + screen
							+ ",net_type=custom,proxy_ip=" + ip_temp.trim() + ",proxy_port=8080");
		}
		synthesizer = SpeechSynthesizer.createSynthesizer(context,
				initListener);
		// From API 26 the clips live in the app's own external documents folder instead of the
		// shared storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			basePath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/msc/";
		}
	}

	/**
	 * True from the moment speak or speakQueue is called until its thread finishes.
	 */
	public boolean isBusy(){
		return pendingTasks > 0;
	}
	/**
	 * 发音人参数设置
	 */
	public final void applyParams(String path) {
		if(synthesizer==null)
			return;
		// 清空参数
		synthesizer.setParameter("params", null);
		// 设置合成
		// 设置使用云端引擎
		synthesizer.setParameter("engine_type",
				engineType);
		synthesizer.setParameter(
				"tts_data_notify", "1");

		// 设置发音人
		synthesizer.setParameter("voice_name", voiceName);
		// 设置合成语速
		synthesizer.setParameter("speed", "35");
		// 设置合成音调
		synthesizer.setParameter("pitch", "50");
		// 设置合成音量
		synthesizer.setParameter("volume", "90");

		// 设置播放器音频流类型
		synthesizer.setParameter("stream_type", "3");
		synthesizer.setParameter("request_audio_focus", "false");

		// 设置音频保存格式和路径
		synthesizer.setParameter("audio_format", "pcm");
		synthesizer.setParameter("tts_audio_path", path);
		synthesizer.setParameter("rdn", "1");
	}

	/**
	 * 初始化监听。
	 */
	public final InitListener initListener = code -> {
		// Any nonzero SDK init code is passed to onStatus, which ignores it.
		if (code != 0) {
			onStatus("初始化失败,错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code" +
					"查询解决方案");
		}
	};



	/**
	 * 合成回调监听。
	 */
	public final SynthesizerListener synthListener = new SynthesizerListener() {

		@Override
		public void onSpeakBegin() {
			onStatus("开始播放");
		}

		@Override
		public void onSpeakPaused() {
			onStatus("暂停播放");
		}

		@Override
		public void onSpeakResumed() {
			onStatus("继续播放");
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
									 String info) {
			int savePercent = percent;
			SentryLogcatAdapter.e("MscSpeechLog_", "percent =" + savePercent);
			bufferPercent = percent;
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			int savePercent = percent;
			SentryLogcatAdapter.e("MscSpeechLog_", "percent =" + savePercent);
			speakPercent = percent;
		}

		@Override
		public void onCompleted(SpeechError error) {
			// Clearing speaking ends the wait loop of the thread that started this synthesis.
			speaking = false;
			if (error == null) {
				DebugLog.LogD("播放完成,"+ audioBuffers.size());
			} else {
				onStatus(error.getPlainDescription(true));
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			if (20001 == eventType) {
				obj.getString("session_id");
			}

			if (21001 == eventType) {
				byte[] buf = obj.getByteArray("buffer");
				SentryLogcatAdapter.e("MscSpeechLog_", "bufis =" + buf.length);
				audioBuffers.add(buf);
			}
		}
	};

	/**
	 * Status messages from both listeners end here and have no effect.
	 */
	public final void onStatus(String message){
		// 状态信息不做处理
	}
	/***
	 * 说文件
	 **/
	public void speak(String soundStr, final String rdn, final int testspeed, final ResultCallback callback)
	{
		final ArrayList<String> pcmFiles = new ArrayList<>();
		log += "\nSpeech:"+soundStr;
		String cleanStr = soundStr.replaceAll("[ */?|\\\\:<>\\[\\]\"]", "");
		final String[] st = cleanStr.split(",");

		synchronized (this) {
			// Counted before the thread starts, so isBusy is true as soon as speak returns.
			pendingTasks++;
		}
		new Thread() {
			public void run() {
				log += "\nTTSBusy:"+pendingTasks;
				for (int i = 0; i < st.length; i++) {
					String st_temp = st[i].trim();
					if (st_temp.equals("")) {
						continue;
					}
					String text = st_temp+".pcm";
					String path =  basePath + "cache/" + i + text;
					String cachpcm =  basePath + i + text;
					// A synthesized clip in cache/ wins over a downloaded one; only when neither
					// exists is anything fetched.
					if (func.fileIsExists(path)) {
						log += "\nhas cache!"+path;
						pcmFiles.add(path);
					} else {
						if (!func.fileIsExists(cachpcm)) {//本地无此文件
							// One fetch at a time: the speaking flag and the engine are shared by every task,
							// so another task's fetch ending cannot end this one's wait.
							synchronized (fetchLock) {
								speaking = true;

								if (useSynthesizer) {//直接合成还是先下载

										if(synthesizer==null){
											log += "\n语音模块未启动!";
											KdsCenter.uploadLog("-100", soundStr);
											continue; // this segment stays silent; the task still ends below
										}
										applyParams(path);
										// Set after applyParams because applyParams resets rdn.
										synthesizer.setParameter("rdn", rdn);
										int code = synthesizer
												.synthesizeToUri(st_temp, path, synthListener);
										log += "\n开始合成 :"+code+" 内容："+st_temp;


								} else {
									String finalSt_temp = st_temp;
									KdsCenter.downloadPcm( i + st_temp, cachpcm,
											new ResultCallback() {
												@Override
												public void onSuccess(Object data) {
													log += "\n下载!"+cachpcm;
													speaking = false;
												}

												@Override
												public void error(Object data) {
													log += "\n下载失败!"+cachpcm;
													if (synthesizer == null) {
														log += "\n语音模块未启动!";
														KdsCenter.uploadLog("-100", soundStr);
														return;
													}
													applyParams(path);
													synthesizer.setParameter("rdn", rdn);
													int code = synthesizer
															.synthesizeToUri(finalSt_temp, path, synthListener);
													log += "\n开始合成 :"+code+" 内容："+finalSt_temp;

												}
											});
								}

								// Waits up to about 10 s (101 polls of 100 ms) for the fetch
								// callback to clear speaking.
								int count = 0;
								while (speaking) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
									}
									count++;
									if (count > 100) {
										break;
									}
								}
								// The file may appear after the callback fires, so both paths are
								// checked up to 10 times, 100 ms apart; a segment still missing is
								// left out of playback.
								for (count = 0; count < 10; count++) {
									if (func.fileIsExists(path)) {
										pcmFiles.add(path);
										log += "\n组合缓存 :"+path;
										break;
									} else if (func.fileIsExists(cachpcm)) {
										pcmFiles.add(cachpcm);
										log += "\n组合文件 :"+cachpcm;
										break;
									} else {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
										log += "\n等待文件！"+count+" :"+text;
									}
								}
							}

						} else {
							pcmFiles.add(cachpcm);
							log += "\nhas file!"+cachpcm;
						}
					}
				}
				// A testspeed of 0 or less plays nothing but still uploads the log and calls back.
				for (int i = 0; i < testspeed; i++) {
					playPcmFiles(pcmFiles);
					log += "\n播放完成 :"+(i+1);
					if (i < testspeed - 1) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				KdsCenter.uploadLog("109", log);
				log = "";
				if(callback != null)
					callback.onSuccess("");
				boolean idle;
				synchronized (TtsManager.this) {
					// Only the task that brings the counter to zero runs cleanCache, so uploads
					// never start while another task is still fetching.
					idle = --pendingTasks <= 0;
				}
				if(idle)
					cleanCache();
			}
		}.start();
	}

	/**
	 * 队列
	 * **/
	public void speakQueue(final Queue<String> soundQueue,final String rdn,final int testspeed)
	{
		synchronized (this) {
			if(pendingTasks > 0)
				return;
			pendingTasks++;
		}
		new Thread() {
			public void run() {
				try {
					while (soundQueue.size() > 0) {
						String s = soundQueue.poll();
						final ArrayList<String> pcmFiles = new ArrayList<>();
						String cleanStr = s.replaceAll("[ */?|\\\\:<>\\[\\]\"]", "");
						String[] st = cleanStr.split(",");
						for (int i = 0; i < st.length; i++) {
							String st_temp = st[i].trim();
							if (st_temp.equals("")) {
								continue;
							}
							String text = st_temp+".pcm";
							String path =  basePath + "cache/" + i + text;
							String cachpcm =  basePath + i + text;
							if (func.fileIsExists(path)) {
								pcmFiles.add(path);
							} else {
								if (!func.fileIsExists(cachpcm)) {//本地无此文件
									// one fetch at a time, as in speak
									synchronized (fetchLock) {
										speaking = true;
										final String st_temp2 = st_temp;
										KdsCenter.downloadPcm( i + st_temp, cachpcm,
												new ResultCallback() {
													@Override
													public void onSuccess(Object data) {
														speaking = false;
													}

													@Override
													public void error(Object data) {
														//处理错误
														if (synthesizer == null) {
															KdsCenter.uploadLog("-100", s);
															return;
														}
														applyParams(path);
														synthesizer.setParameter("rdn", rdn);
														synthesizer
																.synthesizeToUri(st_temp2, path, synthListener);

													}
												}
										);

										int count = 0;
										while (speaking) {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
											}
											count++;
											if (count > 100) {
												break;
											}
										}
										for (count = 0; count < 10; count++) {
											if (func.fileIsExists(path)) {
												pcmFiles.add(path);
												break;
											} else if (func.fileIsExists(cachpcm)) {
												pcmFiles.add(cachpcm);
												break;
											} else {
												try {
													Thread.sleep(200);
												} catch (InterruptedException e) {
												}
											}
										}
									}



								} else {
									pcmFiles.add(cachpcm);
								}
							}
						}
						for (int i = 0; i < testspeed; i++) {
							playPcmFiles(pcmFiles);
							if (i < testspeed - 1) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

					}
					// Runs once after the whole queue has played, not after each text.
					cleanCache();

				} catch (Exception ex) {
					// Any exception ends the queue early and is reported to Sentry; the counter is
					// still decremented below because that step sits outside the try.
					Sentry.captureException(ex);
				}
				synchronized (TtsManager.this) {
					pendingTasks--;
				}
			}
		}.start();
	}

	/**
	 * 本地缓存清理
	 * 提交上传成功就会修改文件名，所以可以以名字为缓存名
	 * 不是线程安全的，[需要管理线程控制]
	 * **/
	public void cleanCache()
	{
		if (useSynthesizer) return;
		File root = new File(basePath+"cache/");
		if(!root.exists())
			return;
		File[] files = root.listFiles();
		if(files == null)
			return;
		int i = 0;
		for (final File file : files) {
			if (file.isFile() && file.getName().endsWith(".pcm")) {
				final String name = file.getAbsolutePath();
				final String rename = basePath+ file.getName();
				// The upload is asynchronous, so the rename happens later on the callback.
				KdsCenter.uploadAudio(name,new ResultCallback() {
					@Override
					public void onSuccess(Object data) {
						// 上传成功后改名，防止重复提交
						File audio = new File(name);
						File newName = new File(rename);
						audio.renameTo(newName);
					}

					@Override
					public void error(Object data) {
						// 上传失败不处理
					}
				});
				i++;
				// i exceeds 10 after the 11th upload, so at most 11 files start uploading per
				// call.
				if (i > 10)
					break;
			} else if (file.isDirectory()) {

			}
		}
	}
}
