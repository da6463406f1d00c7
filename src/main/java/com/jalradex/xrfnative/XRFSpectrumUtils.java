/*
 * Saves XRFSpectrum objects as Gson JSON, one file per spectrum and optionally gzip-compressed,
 * and loads them back, choosing the format by file suffix. The public methods check their
 * arguments and open plain or gzip streams. The private stream methods serialize or parse, and
 * they close the stream they are given. Most failures are logged rather than thrown, so callers
 * see a skipped write or read only in the logs or as a null result.
 */
package com.jalradex.xrfnative;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XRFSpectrumUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(XRFSpectrumUtils.class);

    /**
     * Rejects the whole batch if any spectrum has no MCA data; writeSpectra never passes an empty
     * array, since files must be non-empty and the same length.
     */
    private static boolean isValidSpectrum(XRFSpectrum[] spectra) {
        for (XRFSpectrum spectrum : spectra) {
            if (spectrum.getMCAData() == null) return false;
        }
        return true;
    }

    /**
     * Pairs spectra[i] with files.get(i). Bad arguments mean nothing is written, and an I/O
     * failure on one file is logged before the loop moves on; compress picks gzip output but
     * leaves the file name unchanged.
     */
    public static void writeSpectra(XRFSpectrum[] spectra, List<File> files, boolean compress) {
        if (files == null || files.isEmpty() || spectra == null || spectra.length != files.size() || !isValidSpectrum(spectra)) {
            LOGGER.info("invalid args. Not writing the spectra");
            return;
        }
        for (int i = 0; i < spectra.length; i++) {
            File file = files.get(i);
            // mkdir creates only the immediate parent, so a path missing two directory levels
            // fails at FileOutputStream and is logged.
            if (file.getParentFile() != null) file.getParentFile().mkdir();
            try {
                LOGGER.info("Saving spectra to: {}" , file.getName());
                OutputStream outputStream = new FileOutputStream(file);
                if (compress) {
                    outputStream = new GZIPOutputStream(outputStream);
                }
                writeSpectra(spectra[i], outputStream);
            } catch (IOException e) {
                LOGGER.error("Can't save spectrum. Reason: {}" , e.getMessage());
            }
        }
    }

    // write the spectra using the output stream
    private static void writeSpectra(XRFSpectrum spectra, OutputStream outputStream) throws IOException {
        // Serialization and write errors are logged and swallowed here, and only an exception from
        // close reaches the caller. Closing is what writes the gzip trailer for compressed output.
        try {
            //serialize the XRFSpectra to json string
            String dataToWrite = new Gson().toJson(spectra);
            //write the data
            outputStream.write(dataToWrite.getBytes());
            LOGGER.info("XRF spectra saved successfully");
        }
        catch (Exception ex){
            LOGGER.error("XRF spectra wasn't written. Reason: {}" , ex.getMessage());
        }
        finally {
            //close the stream
            outputStream.close();
        }
    }

    // read the spectra using the file path
    public static XRFSpectrum readSpectra(File file) throws IOException {
        // Returns null when the file is null, missing or has an unknown suffix, or when its
        // content fails to parse.
        XRFSpectrum spectra = null;
        if (file == null){
            LOGGER.info("not reading spectra from file. Null file");
            return spectra;
        }
        String filename = file.getName();
        if (file.exists()) {
            // the filename ends with json.gz
            if (filename.endsWith("json.gz")) {
                spectra = readSpectra(new FileInputStream(file), true);
            }
            // the filename ends with json
            else if (filename.endsWith(".json")) {
                spectra = readSpectra(new FileInputStream(file), false);
            }
            //filename is invalid
            else {
                LOGGER.error("XRF spectra with filename {} isn't valid", filename);
            }
        } else {
            //file is invalid
            LOGGER.error("Filename {} doesn't exist", filename);
        }
        return spectra;
    }

    // read the spectra using the file path list
    public static List<XRFSpectrum> readSpectra(List<File> files) throws IOException {
        // Missing or unrecognized files are skipped with no placeholder, while a parse failure
        // adds null, so the result can be shorter than the input and indexes need not match.
        List<XRFSpectrum> spectra = new ArrayList<>(files == null ? 0 : files.size());
        if (files == null || files.isEmpty()){
            LOGGER.info("not reading spectra from files. Null or empty files");
            return spectra;
        }
        for (File file : files) {
            String filename = file.getName();
            if (file.exists()) {
                // the filename ends with json.gz
                if (filename.endsWith("json.gz")) {
                    spectra.add(readSpectra(new FileInputStream(file), true));
                }
                // the filename ends with json
                else if (filename.endsWith(".json")) {
                    spectra.add(readSpectra(new FileInputStream(file), false));
                }
                //filename is invalid
                else {
                    LOGGER.error("XRF spectra with filename {} isn't valid", filename);
                }
            } else {
                //file is invalid
                LOGGER.error("Filename {} doesn't exist", filename);
            }
        }
        return spectra;
    }

    // read the spectra using the input stream
    private static XRFSpectrum readSpectra(InputStream in, boolean compressed) throws IOException {
        if (compressed) {
            try {
                in = new GZIPInputStream(in);
            } catch (IOException e) {
                in.close();
                throw e;
            }
        }
        XRFSpectrum spectrum = null;
        try {
            StringWriter writer = new StringWriter();
            // A null charset makes IOUtils decode with the platform default, matching getBytes()
            // on the write side.
            IOUtils.copy(in, writer, (String) null);
            spectrum = new Gson().fromJson(writer.toString(), XRFSpectrum.class);
        } catch (Exception e) {
            LOGGER.error("Couldn't load XRFSpectra. Reason: {}", e.getMessage());
        } finally {
            in.close();
        }
        return spectrum;
    }
}
