/*
 * Exercises word splitting and whole-word lookup in TextToWord, edit distance through
 * StringMetricRegistry, and SpellCheck against a Dictionary the test builds as a dynamic proxy.
 * The proxy answers only visit: it passes each of its fixed terms that the TermSelect accepts to
 * the Visitor, and stops early once the Visitor returns false.
 */
package arc.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import arc.strings.StringMetricRegistry;

public class TextToWordTest {

	private static final String TEXT = "The Quick brown fox, jumps over the lazy dog 42 times.";

	@Test
	void wordsAndContains() {
		// The expected list shows that words are lowercased, punctuation is dropped and the number
		// 42 is left out.
		assertEquals(List.of("the", "quick", "brown", "fox", "jumps", "over", "the", "lazy", "dog", "times"),
				TextToWord.allWords(TEXT));
		assertTrue(TextToWord.contains(TEXT, "QUICK"));
		// Lookup ignores case but needs a whole word, so the prefix "quic" does not count.
		assertFalse(TextToWord.contains(TEXT, "quic"));
		assertTrue(TextToWord.containsAny(TEXT, List.of("cat", "Dog")));
		assertFalse(TextToWord.containsAny(TEXT, List.of("cat", "mouse")));
		assertTrue(TextToWord.containsAll(TEXT, List.of("fox", "Lazy", "the")));
		assertFalse(TextToWord.containsAll(TEXT, List.of("fox", "cat")));
		// Wildcards only match when expanded into pattern tokens.
		assertTrue(TextToWord.containsAllTokens(TEXT, TextToWord.textTokens(List.of("qu*", "*azy"), true)));
		assertFalse(TextToWord.containsAllTokens(TEXT, TextToWord.textTokens(List.of("qu*"), false)));
	}

	@Test
	void stringDistanceThroughTheRegistry() throws Throwable {
		// The default metric gives the Levenshtein count: kitten to sitting takes two
		// substitutions and one insertion.
		assertEquals(3, StringMetricRegistry.metric().distance("kitten", "sitting"));
		assertEquals(2, StringMetricRegistry.metric("Levenshtein").distance("flaw", "lawn"));
		// The distance from the empty string is the other string's length, here 4.
		assertEquals(4, StringMetricRegistry.metric().distance("", "abcd"));
		assertTrue(StringMetricRegistry.describe().contains("levenshtein"));
		// Asking for a metric name that is not registered throws.
		assertThrows(Exception.class, () -> StringMetricRegistry.metric("soundex"));
	}

	@Test
	void spellCheckWithCallersDictionary() throws Throwable {
		List<String> terms = List.of("house", "mouse", "horse", "hose", "garden", "12");
		// Any Dictionary method other than visit throws, so SpellCheck may only reach the terms
		// through visit.
		Dictionary d = (Dictionary) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Dictionary.class },
				(p, m, args) -> {
					if (!m.getName().equals("visit")) {
						throw new UnsupportedOperationException(m.getName());
					}
					for (String t : terms) {
						if (((Dictionary.TermSelect) args[0]).matches(t)
								&& !((Dictionary.Visitor) args[1]).visit((Dictionary) p, t)) {
							break;
						}
					}
					return null;
				});
		SpellCheck sc = new SpellCheck(d);
		// A word found exactly in the dictionary gives null rather than an empty result.
		assertNull(sc.suggestionsFor("house", 2, 5));

		List<String> s = new ArrayList<String>();
		for (SpellCheck.Suggestion sg : sc.suggestionsFor("hous", 2, 5)) {
			s.add(sg.term() + ":" + sg.distance());
		}
		// Results come sorted by distance and then by term: house at 1, then horse, hose and mouse
		// at 2. Garden and 12 are farther than the limit of 2.
		assertEquals(List.of("house:1", "horse:2", "hose:2", "mouse:2"), s);

		// Garden and horse are dictionary terms, so only "the" is reported, and no term lies
		// within distance 2 of it.
		Collection<SpellCheck.SpellingMistake> ms = sc.spell("the garden horse", 2, 3).mistakes();
		assertEquals(1, ms.size());
		SpellCheck.SpellingMistake m = ms.iterator().next();
		assertEquals("the", m.word());
		assertTrue(m.alternates().isEmpty());
	}
}
