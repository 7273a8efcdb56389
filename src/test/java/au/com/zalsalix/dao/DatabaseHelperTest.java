/*
 * Checks DatabaseHelper's two jobs: building the first database by joining six asset chunks into
 * the file, and running SQL delta assets for each build newer than the stored version. Custom
 * asset sets are made by zipping chunks and delta files into an apk and wrapping the context so
 * only getAssets changes. ParameterDAO reads and writes through the real application context,
 * which shares the same database file, so its values show what each helper did.
 */
package au.com.zalsalix.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.database.SQLException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import au.com.zalsalix.AppHost;
import au.com.zalsalix.lib.Parameter;
import au.com.zalsalix.vo.CcnAuthentication;

/** The first start's database, built from the six chunk assets, and the version check that applies deltas. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * The real application, whose database path and assets are shared by every helper in these
	 * tests.
	 */
	private final Context mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Singletons are reset so a ParameterDAO left from another test is not reused.
		AppHost.resetSingletons();
	}

	/** A new install gets exactly the six chunks, in order, with the seed; a later start keeps its file. */
	@Test
	public void firstStartCopiesTheSixChunks() throws Exception {
		// The file is missing before createDatabase, so this is the first-start path.
		File file = mApp.getDatabasePath("zalsaLix.sqlite");
		assertFalse(file.exists());
		new DatabaseHelper(mApp).createDatabase();

		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		// Chunks are named chunk001 to chunk006 and each must be non-empty, so an empty or missing
		// one fails here.
		for (int i = 1; i <= 6; i++) {
			try (InputStream in = mApp.getAssets().open("zalsaLix.sqlite.chunk00" + i)) {
				byte[] b = in.readAllBytes();
				assertTrue(b.length > 0);
				chunks.write(b);
			}
		}
		// The file must equal the six chunks joined in order, byte for byte.
		assertArrayEquals(chunks.toByteArray(), Files.readAllBytes(file.toPath()));

		ParameterDAO params = ParameterDAO.getInstance(mApp);
		// The seeded version equals the app's own, and the user parameter starts empty.
		assertEquals(new CcnAuthentication(mApp).applicationVersion, params.getParameterValue("version"));
		assertEquals("", params.getParameterValue("user"));
		params.saveParameter(new Parameter("user", "ann@example.com"));
		// A second call finds the file present and keeps the saved user.
		new DatabaseHelper(mApp).createDatabase();
		assertEquals("ann@example.com", params.getParameterValue("user"));
	}

	/**
	 * Deltas run for each build after the stored version up to the app's, a missing one is
	 * skipped, and the app's version is stored; a database ahead of the app is left alone.
	 */
	@Test
	public void versionCheckAppliesDeltasByBuildNumber() throws Exception {
		// The build ships no delta, so the test gives the helper assets holding 1.sql and 3.sql.
		Map<String, String> deltas = new LinkedHashMap<>();
		for (int build : new int[] {1, 3}) {
			// Each delta has two statements split by the separator comment; 'twice' appears only
			// if both ran in order.
			deltas.put(build + ".sql", "INSERT INTO sys_parameter (parameter_name, parameter_value) VALUES ('delta" + build + "', 'applied')\n"
					+ "/*separator*/\n"
					+ "UPDATE sys_parameter SET parameter_value = 'twice' WHERE parameter_name = 'delta" + build + "'\n");
		}
		// No chunks are needed here, since the file already exists when the deltas run.
		Context app = withAssets(0, deltas);

		new DatabaseHelper(mApp).createDatabase();
		DatabaseHelper db = new DatabaseHelper(app);
		ParameterDAO params = ParameterDAO.getInstance(mApp);
		// Stored 1.0.1 and app 1.0.3 mean builds 2 and 3 are due; 2 has no file and is skipped,
		// and 1 is not rerun.
		params.saveParameter(new Parameter("version", "1.0.1"));
		CcnAuthentication auth = new CcnAuthentication(mApp);
		auth.applicationVersion = "1.0.3";
		db.openDatabase();
		db.updateDatabase(auth);
		db.close();
		// A parameter that was never inserted reads back as an empty string.
		assertEquals("", params.getParameterValue("delta1"));
		assertEquals("twice", params.getParameterValue("delta3"));
		assertEquals("1.0.3", params.getParameterValue("version"));

		params.saveParameter(new Parameter("delta3", "kept"));
		// The app is now behind the stored 1.0.3, so no delta runs and the stored version is not
		// lowered.
		auth.applicationVersion = "1.0.2";
		db.openDatabase();
		db.updateDatabase(auth);
		db.close();
		assertEquals("kept", params.getParameterValue("delta3"));
		assertEquals("1.0.3", params.getParameterValue("version"));
	}

	/**
	 * A recreate marker rebuilds the file from the chunks and the delta's later lines change the
	 * rebuilt file; a rebuild that fails part way is reported to the caller, which deletes it.
	 */
	@Test
	public void recreateMarkerRebuildsTheFile() throws Exception {
		new DatabaseHelper(mApp).createDatabase();
		ParameterDAO params = ParameterDAO.getInstance(mApp);
		params.saveParameter(new Parameter("version", "1.0.3"));
		CcnAuthentication auth = new CcnAuthentication(mApp);
		auth.applicationVersion = "1.0.4";
		// All six chunks are present, so the rebuild succeeds and then the insert after the marker
		// runs on the new file.
		DatabaseHelper db = new DatabaseHelper(withAssets(6, Map.of("4.sql", "/*RecreateDatabase*/\n"
				+ "INSERT INTO sys_parameter (parameter_name, parameter_value) VALUES ('delta4', 'applied')\n")));
		db.openDatabase();
		db.updateDatabase(auth);
		db.close();
		assertEquals("applied", params.getParameterValue("delta4"));
		assertEquals("1.0.4", params.getParameterValue("version"));

		auth.applicationVersion = "1.0.5";
		// Only five chunks are present, so the rebuild cannot finish and updateDatabase throws.
		DatabaseHelper broken = new DatabaseHelper(withAssets(5, Map.of("5.sql", "/*RecreateDatabase*/\n")));
		broken.openDatabase();
		assertThrows(SQLException.class, () -> broken.updateDatabase(auth));
	}

	/** The app with assets holding the first chunks of the database and the given delta files. */
	private Context withAssets(int chunks, Map<String, String> deltas) throws Exception {
		// Each chunk count gets its own apk file, so the two helpers above never share one.
		File apk = new File(mApp.getCacheDir(), "assets" + chunks + ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (int i = 1; i <= chunks; i++) {
				// Entries go under assets/, the folder the built AssetManager reads assets from.
				zip.putNextEntry(new ZipEntry("assets/zalsaLix.sqlite.chunk00" + i));
				try (InputStream in = mApp.getAssets().open("zalsaLix.sqlite.chunk00" + i)) {
					zip.write(in.readAllBytes());
				}
			}
			for (Map.Entry<String, String> delta : deltas.entrySet()) {
				zip.putNextEntry(new ZipEntry("assets/" + delta.getKey()));
				zip.write(delta.getValue().getBytes("UTF-8"));
			}
		}
		AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
		// Only getAssets is overridden; database paths still come from the application.
		return new ContextWrapper(mApp) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}
}
