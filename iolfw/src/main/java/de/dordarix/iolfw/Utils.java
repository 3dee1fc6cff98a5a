package de.dordarix.iolfw;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.CRC32;

import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.util.Pair;

/**
 * Helpers for checksums and for filling dialog controls.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Reads the stream to its end.
     *
     * @return the CRC-32 of all bytes read.
     */
    public static long crc(InputStream stream) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[1024];
        int readNum;
        while ((readNum = stream.read(buf)) != -1) {
            crc.update(buf, 0, readNum);
        }
        return crc.getValue();
    }

    /**
     * Pairs the elements of both lists by position, as far as the shorter list reaches.
     */
    public static <K, V> List<Pair<K, V>> wrap(List<K> keys, List<V> values) {
        return IntStream.range(0, Math.min(keys.size(), values.size()))
                .mapToObj(i -> new Pair<>(keys.get(i), values.get(i)))
                .collect(Collectors.toList());
    }

    /**
     * @return the method that puts a string into the control: setValue of a combo box, setText
     * otherwise.
     * @throws NoSuchMethodException - if the control has no such method.
     */
    public static Method getSetterMethod(Control control) throws NoSuchMethodException {
        if (control instanceof ComboBoxBase) {
            return control.getClass().getMethod("setValue", Object.class);
        }
        return control.getClass().getMethod("setText", String.class);
    }
}
