import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * The test machine has no sound card, so the host's MIDI player could not open. This provider
 * gives it a silent synthesizer (chosen in Emu), so tunes load and play as on a device.
 */
public final class NullSynth extends MidiDeviceProvider {
    private static final MidiDevice.Info INFO = new MidiDevice.Info("NullSynth", "test", "silent", "1") {
    };

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        boolean[] open = new boolean[1];
        Receiver receiver = (Receiver) silent(Receiver.class, null);
        return (MidiDevice) silent(Synthesizer.class, (name, args) -> {
            switch (name) {
                case "getDeviceInfo": return INFO;
                case "open": open[0] = true; return null;
                case "close": open[0] = false; return null;
                case "isOpen": return open[0];
                case "getReceiver": return receiver;
                case "getMaxReceivers": return -1;
                default: return null;
            }
        });
    }

    interface Answer {
        Object call(String name, Object[] args);
    }

    /** An object of the given interface whose methods do nothing but what answer says. */
    private static Object silent(Class<?> type, Answer answer) {
        return Proxy.newProxyInstance(NullSynth.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object value = answer == null ? null : answer.call(method.getName(), args);
            if (value == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                Class<?> t = method.getReturnType();
                return t == boolean.class ? false : t == long.class ? 0L : t == int.class ? 0 : t == float.class ? 0f : (Object) 0;
            }
            return value;
        });
    }
}
