package com.solvevex.certified.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class CurAccountDao {
	private Context context;
	private DBHelper helper;
	private Dao<CurAccount, Integer> userDaoOpe;

	/**
	 * If the DAO lookup throws, the error is only printed and userDaoOpe stays null, so a later
	 * add throws NullPointerException.
	 */
	public CurAccountDao(Context context) {
		this.context = context;
		try {
			helper = DBHelper.getHelper(context);
			userDaoOpe = helper.getDao(CurAccount.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when create throws SQLException, which is printed rather than rethrown.
	 */
	public boolean add(CurAccount user) {
		boolean flag = true;
		try {
			userDaoOpe.create(user);
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
}
