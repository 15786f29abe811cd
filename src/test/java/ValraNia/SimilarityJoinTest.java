/*
 * Tests similarity-join Hadoop tools end to end on small id-and-words tables written to a
 * temporary folder. Each test leaves docs pointing at a table, then run hands that table and an
 * output directory to a tool, requires exit code 0 and returns the reducer output. Tests check the
 * matched pairs and the comparison count each tool writes to nb_comp.
 */
package ValraNia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each tool as its main does, in Hadoop's local mode, on a five-document table: 1--2 and
 * 1--5 score exactly 0.8, every other pair is below.
 */
public class SimilarityJoinTest {
	/**
	 * One document per line as id, comma, space-separated words; 1 and 2 share four of five
	 * distinct words, and "ab" is a word distinct from "a" and "b".
	 */
	static final String TABLE = "1,a b c d e\n2,a b c d\n3,c x y\n4,ab q r\n5,b c d e\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File docs;

	@Before
	public void writeTable() throws Exception {
		docs = table(TABLE);
	}

	File table(String text) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	String run(Tool tool, File out) throws Exception {
		// Set before every run so it follows docs when a test swaps tables.
		System.setProperty("doc_path", docs.getPath());
		assertEquals(0, ToolRunner.run(new Configuration(), tool, new String[] {docs.getPath(), out.getPath()}));
		// Only the first reducer file is read, so all pairs must land in it.
		return read(new File(out, "part-r-00000"));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void allPairsKeepsExactThresholdComparesEachPairOnceAndReplacesOldOutput() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		File table = docs;
		// Run first into the same out directory so the second run must replace it; identical word
		// sets score 1.0.
		docs = table("1,x y\n2,x y\n");
		assertEquals("1--2,1.0\n", run(new Qa_ALL_PAIRS(), out));
		docs = table;
		assertEquals("1--2,0.8\n1--5,0.8\n", run(new Qa_ALL_PAIRS(), out));
		// Ten is every pair of five documents, 5 times 4 over 2.
		assertEquals("10", read(new File(out, "nb_comp")));
	}

	@Test
	public void allPairs1000ComparesEveryPair() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		// This tool separates pair and score with a tab, unlike the comma above.
		assertEquals("1--2\t0.8\n1--5\t0.8\n", run(new Qa_ALL_PAIRS_1000(), out));
		assertEquals("10", read(new File(out, "nb_comp")));
	}

	@Test
	public void efficientComparesOnlyPrefixCandidatesAndFindsTheSamePairs() throws Exception {
		File all = new File(tmp.getRoot(), "all");
		File out = new File(tmp.getRoot(), "out");
		// The all-pairs result serves as the expected output for the prefix-filtered tool.
		assertEquals(run(new Qa_ALL_PAIRS_1000(), all), run(new Qb_Efficient_1000(), out));
		// Candidates 1--2 (a), 1--5 (b) and 3--5 (c). A substring test would add 1--4 and 2--4
		// ("a" in "ab"); one word past the prefix would add 1--3 (c) and 2--5 (b).
		assertEquals("3", read(new File(out, "nb_comp")));
	}

	@Test
	public void invertIndexComparesEveryPair() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		assertEquals("1--2\t0.8\n1--5\t0.8\n", run(new Qb_invert_index(), out));
		assertEquals("10", read(new File(out, "nb_comp")));
	}
}
