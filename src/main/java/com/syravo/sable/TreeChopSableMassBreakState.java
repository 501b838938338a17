/*
 * Keeps a per-thread stack of mass-break contexts, each pairing a level with its allowed
 * positions. Only the top context counts in activeFor, and pop on an empty stack does nothing.
 */
package com.syravo.sable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class TreeChopSableMassBreakState {

	private static final ThreadLocal<Deque<Context>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	private record Context(ServerLevel level, Set<BlockPos> allowed) {
	}

	private TreeChopSableMassBreakState() {
	}

	static void push(ServerLevel level, Set<BlockPos> allowed) {
		STACK.get().push(new Context(level, allowed));
	}

	public static void pop() {
		Deque<Context> d = STACK.get();
		if (!d.isEmpty()) {
			d.pop();
		}
	}

	public static boolean activeFor(ServerLevel level, BlockPos pos) {
		Context c = STACK.get().peek();
		// Level is compared by identity, so the same dimension under another ServerLevel instance
		// does not match.
		return c != null && c.level() == level && c.allowed().contains(pos);
	}
}
