/*
 * Inspects .iolfw package files: the protocol version is read from the file name, the package is
 * opened as a zip file system, and the matching descriptor XML is found. checkCrc compares the crc
 * attribute stored in that XML with a CRC32 over the XML and the files it references. It also
 * reports those file names, which ImportController then reads from the zip.
 */
package de.dordarix.iolfw;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javafx.util.Pair;

public interface IolfwChecker {
    Pattern SCHEMA_VERSION_PATTERN = Pattern.compile("IOLFW(.*?)\\.iolfw");
    Pattern CRC_PATTERN = Pattern.compile("crc=\"(\\d*)\"");

    Pattern BLOB_FILENAME_PATTERN = Pattern.compile("(?:<|:)Blob[^/]+fileName=\"(.*?)\"");
    Pattern RESOURCE_FILENAME_PATTERN = Pattern.compile("(?:<|:)Resource[^/]+fileName=\"(.*?)\"");

    /**
     * True only when a version can be read from the file name and equals version exactly.
     */
    static boolean isSuitable(Path path, String version){
        return extractProtocolVersion(path).filter(version::equals).isPresent();
    }

    /**
     * For "x-12345678-IOLFW1.1.iolfw" group 1 is "1.1"; a path with no file name, such as a root,
     * gives empty.
     */
    static Optional<String> extractProtocolVersion(Path path){
        if(Objects.isNull(path.getFileName())){
            return Optional.empty();
        }
        final Matcher m = SCHEMA_VERSION_PATTERN.matcher(path.getFileName().toString());
        return !m.find() ? Optional.empty() : Optional.of(m.group(1));
    }

    /**
     * Returns the first regular file whose path ends in e.g. "IOLFW1.1.xml"; if several match,
     * walk order decides.
     */
    static Optional<Path> findXmlPath(Path path, String version) throws IOException {
        try(final Stream<Path> stream = Files.walk(path)) {
            final String ending = String.format("IOLFW%s.xml", version);
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(ending))
                    .findFirst();
        }
    }


    /**
     * Calculate the crc of an iolfw package.
     * @param path path to *.iolfw file
     * @param entries receives the names of the package files covered by the crc.
     * @return first is result of crc, second is the calculated crc or optional.empty if it couldn't be calculated.
     */
    static Pair<Boolean, Optional<String>> checkCrc(Path path, List<String> entries){
        final Optional<String> version = IolfwChecker.extractProtocolVersion(path);
        if(!version.isPresent()){
            return new Pair<>(false, Optional.empty());
        }

        // The jar: scheme makes the zip file system provider open the package, so its entries can
        // be read as paths.
        final URI uri = URI.create("jar:".concat(path.toUri().toString()));
        try (FileSystem fs = FileSystems.newFileSystem(uri, Collections.emptyMap())){
            final Optional<Path> xml = findXmlPath(fs.getPath("/"), version.get());
            if(!xml.isPresent()){
                return new Pair<>(false, Optional.empty());
            }
            // Entries are added as XML name, then blob, then resources, and ImportController looks
            // them up in that order. The XML name keeps its folder, e.g. "fw/x-IOLFW1.0.xml".
            entries.add(fs.getPath("/").relativize(xml.get()).toString());
            final String content = new String(Files.readAllBytes(xml.get()), StandardCharsets.UTF_8);
            // Line separators are removed so a Blob tag split over lines still matches; only the
            // first Blob is used, and without one no CRC is computed.
            Matcher m = BLOB_FILENAME_PATTERN.matcher(content.replace(System.lineSeparator(), ""));
            if(!m.find()){
                return new Pair<>(false, Optional.empty());
            }
            entries.add(m.group(1));
            final byte[] blob = Files.readAllBytes(fs.getPath(m.group(1)));

            m = RESOURCE_FILENAME_PATTERN.matcher(content.replace(System.lineSeparator(), ""));
            final List<byte[]> coll = new ArrayList<>();
            while(m.find()){
                entries.add(m.group(1));
                coll.add(Files.readAllBytes(fs.getPath(m.group(1))));
            }

            final CRC32 crc = new CRC32();
            m = CRC_PATTERN.matcher(content);
            // Every occurrence of the stamp digits is removed before hashing, so the XML is hashed
            // with crc="" and the blob and resources follow in document order. With no crc
            // attribute the stamp is empty, Long.valueOf throws, and the result is (false, empty).
            final String stamp = !m.find() ? "" : m.group(1);
            crc.update(content.replace(stamp, "").getBytes(StandardCharsets.UTF_8));
            crc.update(blob);
            coll.forEach(crc::update);
            return new Pair<>(Long.valueOf(stamp) == crc.getValue(), Optional.of(Long.toString(crc.getValue())));
        } catch (IOException ex){
            // I/O failures are rethrown unchecked rather than returned as a pair, so load receives
            // a RuntimeException.
            throw new RuntimeException(String.format("i18n|format.io|%s", path), ex);
        } catch (NumberFormatException ex){
            return new Pair<>(false, Optional.empty());
        }
    }
}
