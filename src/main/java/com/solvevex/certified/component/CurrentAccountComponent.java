/*
 * Keeps one lazily created instance. The volatile field and the second null check under the lock
 * make concurrent first calls create only one.
 */
package com.solvevex.certified.component;

import com.solvevex.certified.api.WxbHttpComponent;

/**
 * 当前账户信息
 * 
 */
public class CurrentAccountComponent {
	private static volatile CurrentAccountComponent instance;

	public static CurrentAccountComponent getInstance() {
		if (null == instance) {
			// double check mechanism;
			synchronized (WxbHttpComponent.class) {
				if (null == instance) {
					instance = new CurrentAccountComponent();
				}
			}
		}
		return instance;
	}
}
