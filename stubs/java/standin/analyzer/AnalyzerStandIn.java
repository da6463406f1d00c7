// Stand-in for the XRF analyzer device, which does not exist here. It serves the analyzer's HTTP
// service (port 8080 by default) as the program's client code asks and reads it: the profile files
// that Download pulls and Upload pushes, kept in the folder it is given; instrument info; scans
// with live updates, cancel and energy calibration, whose spectra it computes from the sample
// described in <folder>/sample.txt; and, inside a private network namespace only, the UDP 9008
// discovery reply through the project's own http/discovery/NetworkDiscoveryClient.
//
//   java -cp "target/classes:$(cat target/classpath.txt)" standin.analyzer.AnalyzerStandIn <folder> [port] [--discovery]
package standin.analyzer;

import com.google.gson.Gson;
import com.jalradex.ApplicationType;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.NetworkDiscoveryPacket;
import com.jalradex.http.discovery.NetworkDiscoveryClient;
import com.jalradex.io.ZipUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class AnalyzerStandIn {

    public static final String SAMPLE_FILE = "sample.txt";
    public static final int DEFAULT_PORT = 8080;

    private static final String USAGE = "usage: AnalyzerStandIn <folder> [port] [--discovery]\n"
            + "  <folder>      keeps the analyzer's files; <folder>/" + SAMPLE_FILE + " describes the sample\n"
            + "                under the window, one \"symbol percent\" a line, e.g. \"Fe 70.5\"\n"
            + "  port          HTTP port on 127.0.0.1, default " + DEFAULT_PORT + "\n"
            + "  --discovery   listen on all interfaces and answer UDP " + NetworkDiscoveryClient.DISCOVERY_PORT
            + " discovery;\n                only inside a private network namespace (unshare -n)";

    /** The folders of files the analyzer lists one name a line and serves one by one. */
    private static final List<String> FILE_FOLDERS = Arrays.asList("db", "spectra", "calspectra", "companylogo", "pictures");
    private static final String APP_FILES = "appfiles";

    private final File mFolder;
    private final AnalyzerInstrument mInstrument;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private NetworkDiscoveryClient mDiscovery;

    public AnalyzerStandIn(File folder) {
        mFolder = folder.getAbsoluteFile();
        mInstrument = new AnalyzerInstrument(mFolder);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args[0].startsWith("-")) {
            System.err.println(USAGE);
            System.exit(2);
        }
        int port = DEFAULT_PORT;
        boolean discovery = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--discovery")) {
                discovery = true;
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        if (discovery && !inPrivateNetworkNamespace()) {
            System.err.println("--discovery answers broadcasts: run it only inside a private network namespace (unshare -n)");
            System.exit(2);
        }

        final AnalyzerStandIn standIn = new AnalyzerStandIn(new File(args[0]));
        final InetSocketAddress address = discovery ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        standIn.start(address);
        if (discovery) {
            standIn.startDiscovery();
        }
        System.out.println("analyzer stand-in " + AnalyzerInstrument.SERIAL + " on " + address + ", folder " + standIn.mFolder);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    }

    /**
     * True when this network namespace holds nothing but loopback and veth links (as one made with
     * unshare -n does), so no broadcast and no answer to one reaches a real network.
     */
    public static boolean inPrivateNetworkNamespace() throws InterruptedException {
        try {
            final Process ip = new ProcessBuilder("ip", "-d", "-o", "link").redirectErrorStream(true).start();
            final List<String> links = new String(ip.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
            return ip.waitFor() == 0 && links.stream().allMatch(link -> link.contains("link/loopback") || link.matches(".*\\s+veth\\s.*"));
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts the HTTP service and returns the port it listens on (useful with port 0). */
    public int start(InetSocketAddress address) throws IOException {
        mFolder.mkdirs();
        // every analyzer holds its hardware description (this one is unsigned and enables no feature)
        // and its factory set
        final Path hardwareCfg = mFolder.toPath().resolve(APP_FILES).resolve("hardware.cfg");
        if (!Files.exists(hardwareCfg)) {
            Files.createDirectories(hardwareCfg.getParent());
            Files.writeString(hardwareCfg, "{\"analyzerType\": \"XRF\", \"partNumber\": \"" + AnalyzerInstrument.SERIAL + "\", \"enabledFeatures\": [], \"timestamp\": 0}\n");
            FactorySet.write(mFolder);
        }
        mServer = HttpServer.create(address, 0);
        mServer.createContext("/instrument/", mInstrument);
        mServer.createContext("/", this::handleFiles);
        // a running acquire holds its thread while cancel and the pinger are answered
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    /** Answers discovery requests on UDP 9008 with the reply that NetworkDiscoveryPacket builds. */
    public void startDiscovery() throws Exception {
        final NetworkDiscoveryPacket.ResponseNetworkPacket response = new NetworkDiscoveryPacket.ResponseNetworkPacket();
        response.instrumentType = InstrumentInfo.XRF;
        response.instrumentSerial = AnalyzerInstrument.SERIAL;
        response.remoteServicePortNum = mServer.getAddress().getPort();
        response.apiVersion = mInstrument.getInstrumentInfo().apiVersion;
        response.dbSchemaVersion = AnalyzerInstrument.SCHEMA_VERSION;
        mDiscovery = new NetworkDiscoveryClient();
        mDiscovery.setResponsePacket(response);
        mDiscovery.start();
    }

    public void stop() {
        if (mDiscovery != null) {
            try {
                mDiscovery.stop();
            } catch (Exception e) {
                // already stopped
            }
            mDiscovery = null;
        }
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /**
     * GET and PUT of the profile files, as UnitHttpClient names them: /db/&lt;name&gt;,
     * /spectra, /calspectra, /companylogo, /pictures (lists) and the files under them,
     * /appfiles/&lt;file or mode folder&gt; (a folder travels as a zip rooted at its name),
     * /data/apptypedirs and /settings/&lt;group&gt;?mode=&lt;ApplicationType&gt;.
     */
    private void handleFiles(HttpExchange exchange) throws IOException {
        try {
            final String[] segments = exchange.getRequestURI().getRawPath().substring(1).split("/", 2);
            final String top = segments[0];
            final String name = segments.length > 1 ? URLDecoder.decode(segments[1], StandardCharsets.UTF_8) : "";
            final boolean put = exchange.getRequestMethod().equals("PUT");
            if (!put && !exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(405, -1);
            } else if (FILE_FOLDERS.contains(top) && name.isEmpty() && !put) {
                sendNames(exchange, new File(mFolder, top), false);
            } else if ((FILE_FOLDERS.contains(top) || top.equals(APP_FILES)) && !name.isEmpty()) {
                final File file = inside(new File(mFolder, top), name);
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (put) {
                    receive(exchange, file);
                } else {
                    sendFile(exchange, file);
                }
            } else if (top.equals("data") && name.equals("apptypedirs") && !put) {
                final List<String> names = names(new File(mFolder, APP_FILES), true);
                sendBody(exchange, "application/json; charset=UTF-8", new Gson().toJson(names).getBytes(StandardCharsets.UTF_8));
            } else if (top.equals("settings") && !name.isEmpty() && !put) {
                sendFile(exchange, settingsFile(name, query(exchange).get("mode")));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** The file a name refers to inside a folder, or null if the name leads out of it. */
    private static File inside(File folder, String name) throws IOException {
        final File file = new File(folder, name);
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath()) && !file.getCanonicalFile().equals(folder.getCanonicalFile())
                ? file : null;
    }

    /** A mode's settings file inside its mode folder, where the program keeps it: &lt;dir&gt;/settings/&lt;dir&gt;_&lt;group&gt;.json. */
    private File settingsFile(String group, String mode) throws IOException {
        final ApplicationType appType = mode != null ? ApplicationType.getApplicationTypeByName(mode) : null;
        if (appType == null) {
            return null;
        }
        final String dir = appType.getDirName();
        return inside(new File(mFolder, APP_FILES), dir + File.separator + "settings" + File.separator + dir + "_" + group + ".json");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        final Map<String, String> query = new HashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static List<String> names(File folder, boolean directories) {
        final List<String> names = new ArrayList<>();
        final File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (directories ? file.isDirectory() : file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        names.sort(Comparator.naturalOrder());
        return names;
    }

    /** One name a line; none at all (an empty body) when nothing was pushed yet. */
    private static void sendNames(HttpExchange exchange, File folder, boolean directories) throws IOException {
        sendBody(exchange, "text/plain; charset=UTF-8", String.join("\n", names(folder, directories)).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBody(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** A file as it is; a folder as a zip rooted at the folder's name, with the exact type "application/zip". */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.exists()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        File zip = null;
        try {
            if (file.isDirectory()) {
                zip = File.createTempFile("standin", ".zip");
                ZipUtils.performZip(file, zip, 64 * 1024, false);
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            }
            final File body = zip != null ? zip : file;
            exchange.sendResponseHeaders(200, body.length() == 0 ? -1 : body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(body.toPath(), out);
            }
        } finally {
            if (zip != null) {
                zip.delete();
            }
        }
    }

    /**
     * Stores a pushed body so that the next pull returns it: a zip (Content-Type application/zip)
     * replaces the folder of that name, anything else replaces the file; gzip-encoded bodies
     * (UnitHttpClient sends files over 512 KiB so) are stored decoded.
     */
    private static void receive(HttpExchange exchange, File file) throws IOException {
        final String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = encoding != null && encoding.contains("gzip")
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            file.getParentFile().mkdirs();
            if (type != null && type.startsWith("application/zip")) {
                deleteTree(file.toPath());
                if (!ZipUtils.performUnzip(in, file.getParent(), 64 * 1024, false)) {
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
            } else {
                final File tmp = File.createTempFile(file.getName() + ".", ".part", file.getParentFile());
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                deleteTree(file.toPath());
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        exchange.sendResponseHeaders(200, -1);
    }

    private static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                for (Path each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(each);
                }
            }
        }
    }
}
