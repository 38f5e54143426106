package com.velvetor.dbprovider;

import android.content.Context;

import com.velvetor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Puts the bundled city database (res/raw/citychina: city_table and gb2260) in place as the app's
 * database myapp.db.
 */
public class DBManager {
	public static final String DB_NAME = "myapp.db";
	private Context context;

	public DBManager(Context context) {
		this.context = context;
	}

	/**
	 * Copies the city database once; an existing copy is kept. The weather threads call this at
	 * the same time, so the copy is made under a lock into a temporary file that is renamed when
	 * whole.
	 */
	public void copyDatabase() {
		synchronized (DBManager.class) {
			File file = context.getDatabasePath(DB_NAME);
			if (file.exists())
				return;
			file.getParentFile().mkdirs();
			File part = new File(file.getPath() + ".part");
			try {
				InputStream in = context.getResources().openRawResource(R.raw.citychina);
				FileOutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				out.close();
				in.close();
				part.renameTo(file);
			} catch (IOException e) {
				e.printStackTrace();
				part.delete();
			}
		}
	}
}
