/*
 * Owns the app's single SQLite database file through ORMLite and hands out the DAO objects that
 * the per-entity DAO classes use. getHelper creates one shared instance on its first call. The
 * framework calls onCreate the first time the file is opened, and it builds every table. getDao
 * caches each DAO by class simple name, so repeated lookups reuse the same object, and the typed
 * getters add a second per-field cache on top of getDao.
 */
package com.solvevex.certified.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "wxb_auth.db";
	/**
	 * onUpgrade runs only when this number is raised above the version stored in the database
	 * file, so schema changes on an existing install need that bump.
	 */
	private static final int DATABASE_VERSION = 1;
	private Dao<News, Integer> newsDao = null;
	private Dao<NewsArticle, Integer> newsArticleDao = null;
	private Dao<TempArticle, Integer> tempArticleDao = null;
	private Dao<NewsRelation, Integer> newsRelationDao = null;
	private Dao<NewsArticleRelation, Integer> newsArticleRelationDao = null;
	private Dao<Setting, Integer> settingDao = null;
	private Dao<Message, Integer> messageDao = null;
	private Dao<FakeMessage, Integer> fakeMessageDao = null;
	private Dao<MaterialArticle, Integer> materialArticleDao = null;
	private Dao<LocalMaterialArticle, Integer> localMaterialArticleDao = null;
	private Dao<Notification, Integer> notificationDao = null;
	private Dao<CurAccount, Integer> curAccountDao = null;

	/**
	 * Keyed by class simple name and shared by every getDao call on the single instance, so
	 * getDao(CurAccount.class) stores and later finds its DAO under "CurAccount".
	 */
	private Map<String, Dao> daos = new HashMap<String, Dao>();
	/**
	 * Holds the one helper that getHelper returns; nothing in this class clears it.
	 */
	private static DBHelper instance;

	/**
	 * Private, so instances come only from getHelper.
	 */
	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Called when the database is created for the first time. This is where the
	// creation of tables and the initial population of the tables should
	// happen.
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Tables are created one after another in this order. A java.sql.SQLException from any of
		// them stops the remaining ones and is only printed. Android's SQLException is instead
		// rethrown unchecked to whatever opened the database.
		try {
			TableUtils.createTable(connectionSource, News.class);
			TableUtils.createTable(connectionSource, NewsArticle.class);
			TableUtils.createTable(connectionSource, TempArticle.class);
			TableUtils.createTable(connectionSource, NewsRelation.class);
			TableUtils.createTable(connectionSource, NewsArticleRelation.class);
			TableUtils.createTable(connectionSource, Setting.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, FakeMessage.class);
			TableUtils.createTable(connectionSource, MaterialArticle.class);
			TableUtils.createTable(connectionSource, LocalMaterialArticle.class);
			TableUtils.createTable(connectionSource, Notification.class);
			TableUtils.createTable(connectionSource, CurAccount.class);
			TableUtils.createTable(connectionSource, SearchHistory.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			List<String> allSql = new ArrayList<String>();
			if (allSql.size() > 0) {
				for (String sql : allSql) {
					database.execSQL(sql);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The whole method is synchronized, so only one thread at a time reaches the null check. The
	 * first call creates the helper, and later calls return it whatever context they pass.
	 */
	public static synchronized DBHelper getHelper(Context context) {
		// Keeping the application context stops the shared helper from holding on to a caller,
		// such as an Activity, that may be destroyed sooner.
		context = context.getApplicationContext();
		if (instance == null) {
			synchronized (DBHelper.class) {
				if (instance == null)
					instance = new DBHelper(context);
			}
		}

		return instance;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized Dao getDao(Class clazz) throws SQLException, java.sql.SQLException {

		Dao dao = null;
		String className = clazz.getSimpleName();

		if (daos.containsKey(className)) {
			dao = daos.get(className);
		}
		if (dao == null) {
			dao = super.getDao(clazz);
			daos.put(className, dao);
		}
		return dao;
	}

	/**
	 * Each typed getter also keeps its own field. The first call goes through getDao, so the field
	 * and the map hold the same DAO object.
	 */
	public Dao<News, Integer> getNewsDao() throws SQLException, java.sql.SQLException {
		if (newsDao == null) {
			newsDao = getDao(News.class);
		}
		return newsDao;
	}

	public Dao<NewsArticle, Integer> getNewsArticleDao() throws SQLException, java.sql.SQLException {
		if (newsArticleDao == null) {
			newsArticleDao = getDao(NewsArticle.class);
		}
		return newsArticleDao;
	}

	public Dao<TempArticle, Integer> getTempArticleDao() throws SQLException, java.sql.SQLException {
		if (tempArticleDao == null) {
			tempArticleDao = getDao(TempArticle.class);
		}
		return tempArticleDao;
	}

	public Dao<NewsRelation, Integer> getNewsRelationDao() throws SQLException, java.sql.SQLException {
		if (newsRelationDao == null) {
			newsRelationDao = getDao(NewsRelation.class);
		}
		return newsRelationDao;
	}

	public Dao<NewsArticleRelation, Integer> getNewsArticleRelationDao() throws SQLException, java.sql.SQLException {
		if (newsArticleRelationDao == null) {
			newsArticleRelationDao = getDao(NewsArticleRelation.class);
		}
		return newsArticleRelationDao;
	}

	public Dao<Setting, Integer> getSettingDao() throws SQLException, java.sql.SQLException {
		if (settingDao == null) {
			settingDao = getDao(Setting.class);
		}
		return settingDao;
	}

	public Dao<Message, Integer> getMessageDao() throws SQLException, java.sql.SQLException {
		if (messageDao == null) {
			messageDao = getDao(Message.class);
		}
		return messageDao;
	}

	public Dao<FakeMessage, Integer> getFakeMessageDao() throws SQLException, java.sql.SQLException {
		if (fakeMessageDao == null) {
			fakeMessageDao = getDao(FakeMessage.class);
		}
		return fakeMessageDao;
	}

	public Dao<MaterialArticle, Integer> getMaterialArticleDao() throws SQLException, java.sql.SQLException {
		if (materialArticleDao == null) {
			materialArticleDao = getDao(MaterialArticle.class);
		}
		return materialArticleDao;
	}

	public Dao<LocalMaterialArticle, Integer> getLocalMaterialArticleDao() throws SQLException, java.sql.SQLException {
		if (localMaterialArticleDao == null) {
			localMaterialArticleDao = getDao(LocalMaterialArticle.class);
		}
		return localMaterialArticleDao;
	}

	public Dao<Notification, Integer> getNotificationDao() throws SQLException, java.sql.SQLException {
		if (notificationDao == null) {
			notificationDao = getDao(Notification.class);
		}
		return notificationDao;
	}

	public Dao<CurAccount, Integer> getCurAccountDao() throws SQLException, java.sql.SQLException {
		if (curAccountDao == null) {
			curAccountDao = getDao(CurAccount.class);
		}
		return curAccountDao;
	}

	@Override
	public void close() {
		super.close();
	}
}
