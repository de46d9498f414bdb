package com.dranotec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;


class TokenizerTest {

	@Test
	void readsTypedValuesInOrder() {
		Tokenizer tokenizer = new Tokenizer("x 12.5 count 3 visible True");
		assertEquals("x", tokenizer.next());
		assertEquals(12.5f, tokenizer.nextFloat());
		assertEquals("count", tokenizer.next());
		assertEquals(3, tokenizer.nextInt());
		assertEquals("visible", tokenizer.next());
		assertTrue(tokenizer.nextBoolean());
		assertFalse(tokenizer.hasNext());
		assertEquals("", tokenizer.next());
		assertEquals(0.0f, tokenizer.nextFloat());
	}

	@Test
	void splitsOnTheGivenDelimiterKeepingEmptyTokens() {
		Tokenizer tokenizer = new Tokenizer("actor||enemy", "|");
		assertEquals("actor", tokenizer.next());
		assertEquals("", tokenizer.next());
		assertEquals("enemy", tokenizer.next());
		assertFalse(tokenizer.hasNext());
	}

	@Test
	void newDelimiterSplitsTheSourceAgain() {
		Tokenizer tokenizer = new Tokenizer("first line\nsecond line");
		tokenizer.setDelimiter("\n");
		assertEquals("first line", tokenizer.next());
		assertEquals("second line", tokenizer.next());
		assertFalse(tokenizer.hasNext());
	}
}
