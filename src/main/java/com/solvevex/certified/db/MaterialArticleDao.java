/*
 * Exposes one insert for MaterialArticle rows through the DAO cached by the shared helper; add
 * turns an SQL error into a printed trace and a false result instead of an exception.
 */
package com.solvevex.certified.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class MaterialArticleDao {

	private Context context;
	private DBHelper helper;
	private Dao<MaterialArticle, Integer> dao;

	public MaterialArticleDao(Context context) {
		this.context = context;
		try {
			helper = DBHelper.getHelper(context);
			dao = helper.getDao(MaterialArticle.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean add(MaterialArticle article) {
		boolean flag = true;
		try {
			dao.create(article);
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
}
