/*
 Stand-in microphone for machines with no sound card: not a device, only what lets the recording
 code run. Its one mixer offers one TargetDataLine, which gives the samples of the CD mono WAV file
 named by the system property standin.microphone, then silence (silence when the property is
 unset), no faster than real time. Once stopped or closed, its read returns -1.
 */
package standin.microphone;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 Provides the stand-in microphone's mixer to Java Sound.
 */
public class MicrophoneMixerProvider extends MixerProvider {

	private static final Mixer.Info INFO = new Mixer.Info("stand-in microphone", "belsalor", "no sound card", "1.0") {
	};

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getMixerInfo")) {
					return INFO;
				} else if (method.getName().equals("isLineSupported")) {
					return ((Line.Info) args[0]).getLineClass() == TargetDataLine.class;
				} else if (method.getName().equals("getLine")) {
					// Any Line.Info gets a fresh TargetDataLine here, even one isLineSupported
					// refuses, whereas Java Sound's Mixer.getLine throws IllegalArgumentException.
					return Proxy.newProxyInstance(
						TargetDataLine.class.getClassLoader(), new Class<?>[] {TargetDataLine.class}, new Microphone());
				}
				return defaultValue(method);
			}
		});
	}

	/** @return what a method that the stand-in leaves alone returns: false, zero or null */
	private static Object defaultValue(Method method) {
		Class<?> theType = method.getReturnType();
		return theType.isPrimitive() && theType != void.class ? Array.get(Array.newInstance(theType, 1), 0) : null;
	}

	/**
	 The TargetDataLine: open, getFormat, read, stop and close.
	 */
	private static class Microphone implements InvocationHandler {

		private AudioFormat gFormat;

		private InputStream gSource;

		private volatile boolean gEnded;

		public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			String theName = method.getName();
			if (theName.equals("open")) {
				gFormat = (AudioFormat) args[0];
				String theFile = System.getProperty("standin.microphone");
				gSource = theFile == null ? null : AudioSystem.getAudioInputStream(new File(theFile));
			} else if (theName.equals("getFormat")) {
				return gFormat;
			} else if (theName.equals("stop") || theName.equals("close")) {
				gEnded = true;
			} else if (theName.equals("read")) {
				return read((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
			}
			// Every other method gives false, zero or null, so isOpen stays false after open and
			// available gives 0, unlike a real TargetDataLine.
			return defaultValue(method);
		}

		/** @return the length, after as long as it takes to play, or -1 once stopped or closed */
		private int read(byte[] bytes, int offset, int length) throws Exception {
			// A length that is not whole frames passes here, where TargetDataLine.read throws
			// IllegalArgumentException.
			Thread.sleep((long) (1000 * length / gFormat.getFrameSize() / gFormat.getFrameRate()));
			if (gEnded) {
				return -1;
			}
			int theRead = 0;
			while (gSource != null && theRead < length) {
				int theCount = gSource.read(bytes, offset + theRead, length - theRead);
				if (theCount < 0) {
					gSource = null;
				} else {
					theRead += theCount;
				}
			}
			Arrays.fill(bytes, offset + theRead, offset + length, (byte) 0);
			return length;
		}
	}
}
