/*
 * Talks to a remote service over HTTP on port 8080, pulling files into local paths with GET and
 * pushing local files with PUT under paths such as /db, /spectra, /pictures and /appfiles. The
 * base URL is static and shared by every instance, so setIpAddress must run before any request;
 * until then the formatted URLs start with "null". Each pull goes through pullFromUrl, which hands
 * the body to saveToLocalFile to unzip or write it, and each push goes through pushFile or, after
 * zipping, pushZippedFile. The public request methods are synchronized and store their request in
 * mRequest, which abortRequest uses from another thread to cancel it.
 */
package com.jalradex;

import com.google.common.base.Stopwatch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.io.ZipUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitHttpClient implements Closeable {

	/**
	 * Compared with the exact Content-Type header value of a pulled response, so a header that
	 * adds parameters such as a charset is not treated as zipped.
	 */
	public static ContentType APPLICATION_ZIP = ContentType.create("application/zip", (Charset) null);

	protected static Logger logger = LoggerFactory.getLogger(UnitHttpClient.class);
	
	public static final String REMOTE_SERVICE_PORT = ":8080";
	/**
	 * Files longer than 524288 bytes are gzip-compressed by pushFile; a file of exactly that size
	 * is sent as is.
	 */
	public static final int MIN_ZIP_SIZE = 512*1024;
	/**
	 * 65536 bytes, used as the connection buffer and as the chunk size for unzipping, zipping and
	 * copying downloads.
	 */
	public static final int BUFFER_SIZE = 64*1024;

	/**
	 * Three minutes (180000 ms) without data before a blocked socket read fails with a timeout.
	 */
	private static final int SOCKET_TIMEOUT_MILLIS = 3*60*1000;
	/**
	 * Static, so setIpAddress on any instance changes where every instance sends its requests.
	 */
	protected static String mBaseUrl;
	protected final CloseableHttpClient mClient;
	protected final BasicHttpClientConnectionManager mConnManager;
	protected Gson mGson;
	/**
	 * Last request started by any method; kept so abortRequest can cancel it, and replaced on each
	 * call.
	 */
	protected HttpUriRequest mRequest;
	protected boolean mIsAborted=false;
	
	protected UnitHttpClient()
	{
		// Nulls and NaN or infinite doubles are written rather than dropped or rejected, and dates
		// are parsed and formatted with the given pattern.
		mGson = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().setDateFormat("MMM dd, yyyy HH:mm:ss").create();
		
		SocketConfig socketConfig = SocketConfig.custom()
				.setSoTimeout(SOCKET_TIMEOUT_MILLIS)
				.build();
		
		ConnectionConfig connConfig = ConnectionConfig.custom()
				.setBufferSize(BUFFER_SIZE)
				.build();
		
		// This manager keeps a single connection, so together with the synchronized methods
		// requests run one at a time.
		mConnManager = new BasicHttpClientConnectionManager();
		mConnManager.setSocketConfig(socketConfig);
		mConnManager.setConnectionConfig(connConfig);
		mConnManager.closeExpiredConnections();
		
		mClient = HttpClients.custom().setConnectionManager(mConnManager).setMaxConnTotal(5).build();
	}
	
	@Override
	public void close() throws IOException
	{
		// The manager's connection is shut before the client itself is closed.
		mConnManager.close();
		mClient.close();
	}

	public static void setIpAddress(final String ipAddress) {
		mBaseUrl = getUnitApiBaseUrl(ipAddress);

		if (mBaseUrl.endsWith("/")) {
			mBaseUrl = mBaseUrl.substring(0, mBaseUrl.length() - 1);
		}
	}

	protected static String getUnitApiBaseUrl(final String ipAddress) {
		return "http://" + ipAddress + REMOTE_SERVICE_PORT;
	}
	
	/**
	 * A status other than 200 is only logged: nothing is written and no exception reaches the
	 * caller. On 200 the body is unzipped when the Content-Type is application/zip, otherwise
	 * copied; consuming the entity afterwards releases the connection for the next request.
	 */
	protected void pullFromUrl(String url, String localPath) throws IOException {
		mRequest = new HttpGet(url);

		try (CloseableHttpResponse response = mClient.execute(mRequest)) {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.warn("response {}", response.getStatusLine());
			} else {
				HttpEntity entity = response.getEntity();
				boolean isZipped = entity.getContentType() != null && entity.getContentType().getValue().equals(APPLICATION_ZIP.getMimeType());
				saveToLocalFile(entity.getContent(), localPath, isZipped);
				EntityUtils.consume(entity);
			}
		}
	}

	/**
	 * EntityBuilder gzip-compresses files over MIN_ZIP_SIZE. The response is consumed before the
	 * status check so the connection is freed even when the method throws for a non-200 status.
	 */
	protected void pushFile(File file, String url) throws IOException {

		EntityBuilder entityBuilder = EntityBuilder.create().setFile(file);
		if( file.length() > MIN_ZIP_SIZE)
		{
			entityBuilder.gzipCompress();
		}
		mRequest = new HttpPut(url);
		((HttpPut)mRequest).setEntity(entityBuilder.build());
		
		try(CloseableHttpResponse response = mClient.execute(mRequest)) {
			EntityUtils.consume(response.getEntity());
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.debug("response: {}", response.getStatusLine());
				throw new IOException("pushFile failed: file="+file.getAbsolutePath()+", url="+url);
			}
			
			logger.info("pushFile: sent: {}, bytes: {}",file.getAbsoluteFile(),file.length());
		}
	}

	public synchronized void pullDbFile(String file, String localPath) throws IOException {
		logger.info("pulling db file: {}", file);
		// Example: "a b.db" is encoded to "a+b.db", so the request goes to <base>/db/a+b.db.
		String url = String.format("%s/db/%s", mBaseUrl, getEncodedFileName(file));
		pullFromUrl(url, localPath);
	}

	public synchronized void pushDbFile(File file) throws IOException {
		logger.info("pushing db file: {}", file);
		String url = String.format("%s/db/%s", mBaseUrl, getEncodedFileName(file.getName()));
		pushFile(file, url);
	}

	/**
	 * The status code is not checked, so any body is split as a listing. Splitting on "\n" drops
	 * trailing empty entries, but an empty body still yields one empty string, and a "\r" from
	 * CRLF line ends stays on each name.
	 */
	public synchronized String[] pullSpectrumNames() throws IOException {
		String url = String.format("%s/spectra", mBaseUrl);
		mRequest = new HttpGet(url);

		try(CloseableHttpResponse response = mClient.execute(mRequest)) {

			logger.debug("response: {}", response.getStatusLine());
			HttpEntity entity = response.getEntity();
			String bodyRes = EntityUtils.toString(entity);
			EntityUtils.consume(entity);

			return bodyRes.split("\n");
		}
	}

	/**
	 * Same listing rules as pullSpectrumNames, for the /calspectra path.
	 */
	public synchronized String[] pullCalSpectrumNames() throws IOException {
		String url = String.format("%s/calspectra", mBaseUrl);
		mRequest = new HttpGet(url);

		try(CloseableHttpResponse response = mClient.execute(mRequest)) {
			logger.debug("response: {}", response.getStatusLine());
			HttpEntity entity = response.getEntity();
			String bodyRes = EntityUtils.toString(entity);
			EntityUtils.consume(entity);

			return bodyRes.split("\n");
		}
	}

	public synchronized void pullSpectrumFile(String file, String localPath) throws IOException {
		logger.info("pulling spectra file: {}", file);
		String url = String.format("%s/spectra/%s", mBaseUrl, getEncodedFileName(file));
		
		pullFromUrl(url, localPath);
	}

	public synchronized void pullCalSpectrumFile(String file, String localPath) throws IOException {
		logger.info("pulling calibration spectra file: {}", file);
		String url = String.format("%s/calspectra/%s", mBaseUrl, getEncodedFileName(file));
		
		pullFromUrl(url, localPath);
	}

	public synchronized void pushSpectrumFile(File file) throws IOException {
		logger.info("pushing spectra file: {}", file);
		String url = String.format("%s/spectra/%s", mBaseUrl, getEncodedFileName(file.getName()));
		
		pushFile(file, url);
	}
	
	public synchronized void pushCalSpectrumFile(File file) throws IOException {
		logger.info("pushing cal spectra file: {}", file);
		String url = String.format("%s/calspectra/%s", mBaseUrl, getEncodedFileName(file.getName()));
		
		pushFile(file, url);
	}

	public synchronized String[] pullCompanyLogoNames() throws IOException {
		String url = String.format("%s/companylogo", mBaseUrl);
		mRequest = new HttpGet(url);
		
		try(CloseableHttpResponse response = mClient.execute(mRequest)) {
			logger.debug("response: {}", response.getStatusLine());
			HttpEntity entity = response.getEntity();
			String bodyRes = EntityUtils.toString(entity);
			EntityUtils.consume(entity);
	
			return bodyRes.split("\n");
		}
	}

	public synchronized void pullCompanyLogoFile(String file, String localPath) throws IOException {
		logger.info("pulling company logo: {}", file);
		String url = String.format("%s/companylogo/%s", mBaseUrl, getEncodedFileName(file));

		pullFromUrl(url, localPath);
	}

	public synchronized void pushCompanyLogoFile(File file) throws IOException {
		logger.info("pushing company logo: {}", file);
		String url = String.format("%s/companylogo/%s", mBaseUrl, getEncodedFileName(file.getName()));

		pushFile(file, url);
	}

	public synchronized String[] pullImagesNames() throws IOException {
		String url = String.format("%s/pictures", mBaseUrl);
		mRequest = new HttpGet(url);

		try(CloseableHttpResponse response = mClient.execute(mRequest)) {
			logger.debug("response: {}", response.getStatusLine());
			HttpEntity entity = response.getEntity();
			String bodyRes = EntityUtils.toString(entity);
			EntityUtils.consume(entity);

			return bodyRes.split("\n");
		}
	}

	public synchronized void pullImageFile(String file, String localPath) throws IOException {
		logger.info("pulling image file: {}", file);
		String url = String.format("%s/pictures/%s", mBaseUrl, getEncodedFileName(file));

		pullFromUrl(url, localPath);
	}

	public synchronized void pushImageFile(File file) throws IOException {
		logger.info("pushing image files: {}", file);
		String url = String.format("%s/pictures/%s", mBaseUrl, getEncodedFileName(file.getName()));

		pushFile(file, url);
	}
	
	public synchronized void pushGlobalConfigFile(File file) throws IOException {
		logger.info("pushing global config file: {}", file);
		String url = String.format("%s/appfiles/%s", mBaseUrl, getEncodedFileName(file.getName()));

		pushFile(file, url);
	}

	public synchronized void pullSettings(ApplicationType appType, String settingsGroup, String localPath) throws IOException {
		logger.info("pulling settings files for appType: {}, group: {}", appType, settingsGroup);
		// Unlike the file-name methods, settingsGroup is inserted unencoded, and appType's
		// toString becomes the mode query parameter.
		String url = String.format("%s/settings/%s?mode=%s", mBaseUrl, settingsGroup, appType.toString());
		pullFromUrl(url, localPath);
	}

	private void saveToLocalFile(InputStream instream, String localPath, boolean isZipped) throws IOException {

		// Missing parent directories are created first; a path with no parent is resolved against
		// the working directory.
		File destFile = new File(localPath);
		File parentDir = destFile.getParentFile();
		if (parentDir != null) {
			parentDir.mkdirs();
		}

		if (isZipped) {
			// ZipUtils reports failure by returning false, which is turned into an IOException
			// here.
			if (!ZipUtils.performUnzip(instream, localPath, BUFFER_SIZE, true)) {
				throw new IOException("could not unzip to: " + localPath);
			}
			logger.info("unzipped {}, {} bytes", destFile.getPath(), destFile.length());
		} else {
			Stopwatch sw = Stopwatch.createStarted();
			// The download goes to a temporary file in the target's directory and is renamed over
			// the target only after a complete copy, so a failed transfer never leaves a partial
			// target. File.createTempFile needs a prefix of at least three characters, so a
			// shorter target name throws IllegalArgumentException.
			File tmpFile = File.createTempFile(destFile.getName(), null, parentDir);

			OutputStream outstream = new FileOutputStream(tmpFile);

			try {
				IOUtils.IOProgress progress = new LoggingProgressListener(logger, false, -1L);
				IOUtils.pump(instream, outstream, BUFFER_SIZE, progress, true, true);
			} catch (IOException e) {
				sw.stop();

				logger.info("Error downloading file {} : {}", destFile.getName(), e.getMessage());
				// The partial temp file is removed before the error propagates.
				tmpFile.delete();
				throw e;
			}

			// An empty download is discarded and any existing file at the target is left as it
			// was.
			if (tmpFile.length() > 0) {

				if (destFile.exists()) {
					// On some platforms File.renameTo fails when the target exists, hence the
					// delete first; if the rename still fails, the temp file is removed too and
					// nothing remains at the target path.
					destFile.delete();
				}

				if (tmpFile.renameTo(destFile)) {
					logger.info("saved {}, {} bytes, {}", destFile.getPath(), destFile.length(), sw.stop().elapsed(TimeUnit.MILLISECONDS));
				} else {
					tmpFile.delete();
					throw new IOException("could not save file: " + destFile.getPath());
				}
			} else {
				tmpFile.delete();
			}
		}
	}

	/**
	 * URLEncoder applies form encoding with UTF-8: spaces become "+" and "/" becomes "%2F", so a
	 * name cannot add path segments.
	 */
	public String getEncodedFileName(String fileName) throws IOException {
		return URLEncoder.encode( fileName, "UTF-8" );
	}
	
	public synchronized InstrumentInfo getInstrument() throws IOException {
		logger.debug("getting instrument");
		// with a random uuid we should never get a response from cache
		String url = String.format("%s/instrument/instrumentinfo?clientID=%s", mBaseUrl, UUID.randomUUID().toString());
		
		mRequest = new HttpGet(url);

		try (CloseableHttpResponse response = mClient.execute(mRequest)) {
			HttpEntity entity = response.getEntity();
			
			InputStream in = entity.getContent();
			// The status code is not checked before parsing.
			JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			// Gson maps the JSON object onto InstrumentInfo fields, using the date pattern set in
			// the constructor.
			InstrumentInfo retval = mGson.fromJson(reader, InstrumentInfo.class);
			EntityUtils.consume(entity);
			
			return retval;
		}
	}
	
	public synchronized Collection<String> getAppTypeDirectories() throws IOException {
		logger.info("get directory list from analyzer");
		String url = String.format("%s/data/apptypedirs", mBaseUrl);
		mRequest = new HttpGet(url);

		try (CloseableHttpResponse response = mClient.execute(mRequest)) {
			HttpEntity entity = response.getEntity();
			
			InputStream in = entity.getContent();
			JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			// A TypeToken subclass keeps the List<String> element type that a plain List.class
			// would lose to erasure.
			Type type = new TypeToken<List<String>>() {}.getType();
			
			List<String> retval = mGson.fromJson(reader, type);
			EntityUtils.consume(entity);
			
			return retval;
		}
	}

	protected void pushZippedFile(File localFile, String url) throws IOException {
		
		// The archive is written beside the local file as "<path>.zip".
		File zipFile = new File(localFile.getPath() + ".zip");
		ZipUtils.performZip(localFile, zipFile, BUFFER_SIZE, true);
		
		mRequest = new HttpPut(url);
		// The anonymous entity deletes the archive as soon as its bytes have been written to the
		// connection, so no temporary zip is left after a send; if writing throws first, the
		// archive stays on disk.
		FileEntity zipEntity = new FileEntity(zipFile, APPLICATION_ZIP) {

			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				super.writeTo(outstream);
				file.delete();
			}
		};
		
		// Read before executing because the archive is deleted during the send, after which its
		// length would read as 0.
		long zipSize = zipFile.length();
		
		((HttpPut)mRequest).setEntity(zipEntity);

		try (CloseableHttpResponse response = mClient.execute(mRequest)) {
			EntityUtils.consume(response.getEntity());

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				logger.debug("response: {}", response.getStatusLine());
				throw new IOException("pushFile failed: file="+localFile.getAbsolutePath()+", url="+url);
			}
			logger.info("pushFile: sent: {}, bytes: {}",localFile.getPath(),zipSize);
		}
	}

	public synchronized void pullAppTypeDir( String directory, String localPath ) throws IOException {
		logger.info("pulling Application directory: {}", directory);
		String url = String.format("%s/appfiles/%s", mBaseUrl, getEncodedFileName(directory));
		pullFromUrl(url, localPath);
	}
	
	/**
	 * Uploads to /appfiles/<name>, the same path that pullAppTypeDir and pullGlobalConfigFile
	 * read; the file is zipped first and sent as application/zip.
	 */
	public synchronized void pushAppTypeDirFile( File localFile ) throws IOException {

		String filename = localFile.getName();
		logger.info("pushing Application directory: {}", filename);
		String url = String.format("%s/appfiles/%s", mBaseUrl, getEncodedFileName(filename));
		pushZippedFile(localFile, url);
	}
	
	public synchronized void pullGlobalConfigFile( String file, String localPath ) throws IOException {
		logger.info("pulling global config file: {}", file);
		String url = String.format("%s/appfiles/%s", mBaseUrl, getEncodedFileName(file));
		pullFromUrl(url, localPath);
	}
	
	/**
	 * Not synchronized, so another thread can call it while a synchronized request holds the lock;
	 * aborting makes the blocked execute or stream read fail with an IOException in that thread.
	 * Clearing mRequest means a second call does nothing more than set the flag.
	 */
	public void abortRequest() {
		if( mRequest != null ) {
			mRequest.abort();
		}
		mIsAborted = true;
		mRequest = null;
	}
	
	public synchronized void pullJalraDexDir( String localPath ) throws IOException {
		logger.info("pulling jalradex directory");
		// The pull path is always "jalradex", while pushJalraDexDir uses the local file's name.
		String url = String.format("%s/%s",mBaseUrl,getEncodedFileName("jalradex"));
		pullFromUrl(url, localPath);
	}
	
	public synchronized void pushJalraDexDir( File localFile ) throws IOException {
		String filename = localFile.getName();
		logger.info("pushing Application directory: {}", filename);
		String url = String.format("%s/%s",mBaseUrl, getEncodedFileName(filename));
		pushZippedFile(localFile, url);
	}
	
	/**
	 * Like pullJalraDexDir, the pull path is fixed ("lib") while pushFpLibDir uses the local
	 * file's name.
	 */
	public synchronized void pullFpLibDir( String localPath ) throws IOException {
		logger.info("pulling fpLib directory");
		String url = String.format("%s/%s",mBaseUrl,getEncodedFileName("lib"));
		this.pullFromUrl(url, localPath);
	}

	public synchronized void pushFpLibDir( File localFile) throws IOException {
		String filename = localFile.getName();
		logger.info("pushing fpLib directory: {}", filename);
		String url = String.format("%s/%s", mBaseUrl, getEncodedFileName(filename));
		pushZippedFile(localFile, url);
	}
}
