/*
 * Holds one constant, true outside production, which the debug log classes copy into their ENABLED
 * flags.
 */
package com.garnetec.aicompanion.entity.ai.debug;

import net.neoforged.fml.loading.FMLEnvironment;

/**
 * 调试结构化 log 的共享开关：生产环境关，开发环境开。
 */
public final class DebugLogGate {

	private DebugLogGate() {}

	public static final boolean DEV = !FMLEnvironment.production;
}
