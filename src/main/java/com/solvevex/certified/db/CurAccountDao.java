package com.solvevex.certified.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class CurAccountDao {
	private Context context;
	private DBHelper helper;
	private Dao<CurAccount, Integer> dao;

	/**
	 * If the DAO lookup throws, the error is only printed and dao stays null, so a later
	 * add throws NullPointerException.
	 */
	public CurAccountDao(Context context) {
		this.context = context;
		try {
			helper = DBHelper.getHelper(context);
			dao = helper.getDao(CurAccount.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when create throws SQLException, which is printed rather than rethrown.
	 */
	public boolean add(CurAccount account) {
		boolean flag = true;
		try {
			dao.create(account);
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
}
