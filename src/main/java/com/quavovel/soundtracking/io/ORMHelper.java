/*
 * OrmLite open helper for the soundtracking.db SQLite database, versioned by the db_version
 * integer resource. onCreate creates twelve entity tables. When the version rises, onUpgrade drops
 * those same twelve tables and calls onCreate, so every stored row is discarded rather than
 * migrated. Four DAOs are built lazily on first request and cached in fields until close clears
 * them, after which the next getter call builds a fresh one.
 */
package com.quavovel.soundtracking.io;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.models.v1.Activities;
import com.quavovel.soundtracking.models.v1.Auth;
import com.quavovel.soundtracking.models.v1.Like;
import com.quavovel.soundtracking.models.v1.Love;
import com.quavovel.soundtracking.models.v1.Place;
import com.quavovel.soundtracking.models.v1.PlaceList;
import com.quavovel.soundtracking.models.v1.PostSTList;
import com.quavovel.soundtracking.models.v1.PostV1;
import com.quavovel.soundtracking.models.v1.SongST;
import com.quavovel.soundtracking.models.v1.SongSTList;
import com.quavovel.soundtracking.models.v1.Subject;
import com.quavovel.soundtracking.models.v1.User;

import java.sql.SQLException;

public class ORMHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "soundtracking.db";

	private Dao<PostSTList, Integer> postSTListDao = null;
	private Dao<SongSTList, Integer> songSTListDao = null;
	private Dao<PlaceList, Integer> placeListDao = null;
	private Dao<Place, Integer> placeDao = null;
	
	public ORMHelper(Context context) {
		// No cursor factory is passed. Raising the db_version resource makes the next open run
		// onUpgrade.
		super(context, DATABASE_NAME, null, context.getResources().getInteger(R.integer.db_version));
	}

	/**
	 * Creates all tables of the database.
	 */
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {

		try {
			Log.i(ORMHelper.class.getName(), "onCreate");
			// Tables are created one at a time. If one fails, the remaining tables are skipped,
			// while tables already created stay in place.
			TableUtils.createTable(connectionSource, SongSTList.class);
			TableUtils.createTable(connectionSource, PostSTList.class);
			TableUtils.createTable(connectionSource, PlaceList.class);
			TableUtils.createTable(connectionSource, SongST.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Like.class);
			TableUtils.createTable(connectionSource, Love.class);
			TableUtils.createTable(connectionSource, Auth.class);
			TableUtils.createTable(connectionSource, Place.class);
			TableUtils.createTable(connectionSource, PostV1.class);
			TableUtils.createTable(connectionSource, Activities.class);
			TableUtils.createTable(connectionSource, Subject.class);

		} catch (SQLException e) {
			Log.e(ORMHelper.class.getName(), "Can't create database", e);
			// The override cannot declare SQLException, so the failure is rethrown unchecked and
			// opening the database fails instead of continuing with a partial schema.
			throw new RuntimeException(e);
		}
	}

	/**
	 * react to upgrade of database by dropping all tables and recreating them
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			
			Log.i(ORMHelper.class.getName(), "onUpgrade");
			// The true flag tells OrmLite to ignore drop errors, so a table absent from the old
			// version does not abort the upgrade.
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, SongSTList.class, true);
			TableUtils.dropTable(connectionSource, PostSTList.class, true);
			TableUtils.dropTable(connectionSource, PlaceList.class, true);
			TableUtils.dropTable(connectionSource, SongST.class, true);
			TableUtils.dropTable(connectionSource, Auth.class, true);
			TableUtils.dropTable(connectionSource, Place.class, true);
			TableUtils.dropTable(connectionSource, PostV1.class, true);
			TableUtils.dropTable(connectionSource, Like.class, true);
			TableUtils.dropTable(connectionSource, Love.class, true);
			TableUtils.dropTable(connectionSource, Activities.class, true);
			TableUtils.dropTable(connectionSource, Subject.class, true);
		
			// Recreates every table with the current entity definitions. A RuntimeException from
			// onCreate is not caught by the SQLException handler below and propagates directly.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(ORMHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The first call builds the DAO through getDao. Later calls return the cached instance until
	 * close resets the field.
	 */
	public Dao<SongSTList, Integer> getSongSTListDao() throws SQLException {
		if (songSTListDao == null) {
			songSTListDao = getDao(SongSTList.class);
		}
		return songSTListDao;
	}

	public Dao<PostSTList, Integer> getPostSTListDao() throws SQLException {
		if (postSTListDao == null) {
			postSTListDao = getDao(PostSTList.class);
		}
		return postSTListDao;
	}

	public Dao<PlaceList, Integer> getPlaceListDao() throws SQLException {
		if (placeListDao == null) {
			placeListDao = getDao(PlaceList.class);
		}
		return placeListDao;
	}
	
	public Dao<Place, Integer> getPlaceDao() throws SQLException {
		if (placeDao == null) {
			placeDao = getDao(Place.class);
		}
		return placeDao;
	}

	/**
	 * Close the database connections and clear the cached DAOs.
	 */
	@Override
	public void close() {
		// The cached DAOs are cleared after the connections close, so later getter calls build new
		// DAOs instead of returning ones tied to the closed connection source.
		super.close();
		songSTListDao = null;
		postSTListDao = null;
		placeListDao = null;
		placeDao = null;
	}

}
