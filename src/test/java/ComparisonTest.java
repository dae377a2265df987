/*
 * Tests two entry points that compare an Excel target workbook with a golden copy by key columns
 * and write a CSV report: the AssertResults assertion, driven as the host drives it or through its
 * static compareResults, and the testCompare runner. Each test writes .xls files into a temporary
 * folder with workbook. Where the host is involved, it builds the assertion's XML definition with
 * element. It then reads the report back through report as sorted key=status pairs. A comparison
 * should pass only when every keyed row matches, and both entry points should give the same
 * report.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComparisonTest {
    /**
     * TemporaryFolder gives each test a fresh root that JUnit deletes afterwards, so names such as
     * golden.xls can repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Header row first, then one row per key; tests that want two identical workbooks share it and
     * never change it.
     */
    private static final String[][] SAME = {{"SKU", "NAME"}, {"1", "a"}, {"2", "b"}};

    @Test
    public void assertionAsTheHostJoinsItPassesOnEqualWorkbooks() throws Exception {
        File gld = workbook("golden.xls", SAME);
        File tgt = workbook("target.xls", SAME);
        // Each comparison gets its own folder because report requires exactly one report file in
        // the folder it lists.
        File sav = tmp.newFolder("reports");
        AssertResults assertion = new AssertResults();
        assertion.initialize(element(gld.getPath(), tgt.getPath(), "SKU", sav.getPath()));
        // The host passes a TestExec and, here, a null step result, so the outcome rests on the
        // files named in the element.
        assertTrue(assertion.evaluate(new TestExec(), null));
        assertEquals(Arrays.asList("1=Match", "2=Match"), report(sav));
    }

    @Test
    public void initializeWithoutTargetPathThrows() throws Exception {
        try {
            // The target path is null, so element leaves out the ORGTGT child and initialize is
            // expected to reject the definition.
            new AssertResults().initialize(element("golden.xls", null, "SKU", "/tmp"));
            fail("TestDefException expected");
        } catch (TestDefException expected) {
        }
    }

    @Test
    public void standaloneRunnerPassesOnEqualWorkbooks() throws Exception {
        File sav = tmp.newFolder("reports");
        // Target path comes first and golden second, then the comma-separated key columns and the
        // report folder.
        assertTrue(testCompare.compareResults(workbook("target.xls", SAME).getPath(),
                workbook("golden.xls", SAME).getPath(), "SKU", sav.getPath()));
        assertEquals(Arrays.asList("1=Match", "2=Match"), report(sav));
    }

    @Test
    public void reportGivesEveryStatusAndTheComparisonFails() throws Exception {
        String gld = workbook("golden.xls", new String[][] {{"SKU", "NAME"},
                {"1", "a"}, {"2", "b"}, {"3", "c"}, {"5", "e"}, {"5", "f"}}).getPath();
        String tgt = workbook("target.xls", new String[][] {{"SKU", "NAME"},
                {"1", "a"}, {"2", "B"}, {"4", "d"}, {"5", "e"}}).getPath();
        // Key 2 differs only in case and gives one Mismatch for each side. Key 3 is only in golden
        // (No Target) and key 4 only in target (No Source). Key 5 appears twice in golden, which
        // gives two Multi Source rows.
        List<String> expected = Arrays.asList("1=Match", "2=Mismatch", "2=Mismatch", "3=No Target",
                "4=No Source", "5=Multi Source", "5=Multi Source");
        File sav = tmp.newFolder("assertion");
        assertFalse(AssertResults.compareResults(tgt, gld, "SKU", sav.getPath()));
        assertEquals(expected, report(sav));
        // newFolder needs a name not yet used in this test, so the runner's report lands apart
        // from the assertion's.
        sav = tmp.newFolder("runner");
        assertFalse(testCompare.compareResults(tgt, gld, "SKU", sav.getPath()));
        assertEquals(expected, report(sav));
    }

    @Test
    public void goldenRowMissingFromTargetFailsTheComparison() throws Exception {
        // Target lacks only golden key 3, and that one missing row must make both entry points
        // return false.
        String gld = workbook("golden.xls", new String[][] {{"SKU", "NAME"}, {"1", "a"}, {"2", "b"}, {"3", "c"}}).getPath();
        String tgt = workbook("target.xls", SAME).getPath();
        assertFalse(AssertResults.compareResults(tgt, gld, "SKU", tmp.newFolder("assertion").getPath()));
        assertFalse(testCompare.compareResults(tgt, gld, "SKU", tmp.newFolder("runner").getPath()));
    }

    @Test
    public void keyNameWithinAnotherKeyNameMatchesOnBothColumns() throws Exception {
        // SKU is a prefix of SKU_NAME, and both rows share SKU 1, so they stay distinct only if
        // both columns are matched as whole names.
        String[][] rows = {{"SKU", "SKU_NAME"}, {"1", "a"}, {"1", "b"}};
        String gld = workbook("golden.xls", rows).getPath();
        String tgt = workbook("target.xls", rows).getPath();
        File sav = tmp.newFolder("assertion");
        assertTrue(AssertResults.compareResults(tgt, gld, "SKU,SKU_NAME", sav.getPath()));
        assertEquals(Arrays.asList("1=Match", "1=Match"), report(sav));
        sav = tmp.newFolder("runner");
        assertTrue(testCompare.compareResults(tgt, gld, "SKU,SKU_NAME", sav.getPath()));
        assertEquals(Arrays.asList("1=Match", "1=Match"), report(sav));
    }

    @Test
    public void missingGoldenCopyFailsTheComparison() throws Exception {
        String tgt = workbook("target.xls", SAME).getPath();
        // The file is never created, so both entry points must report the failure by returning
        // false rather than by throwing.
        String missing = new File(tmp.getRoot(), "missing.xls").getPath();
        String sav = tmp.newFolder("reports").getPath();
        AssertResults assertion = new AssertResults();
        assertion.initialize(element(missing, tgt, "SKU", sav));
        assertFalse(assertion.evaluate(new TestExec(), null));
        assertFalse(testCompare.compareResults(tgt, missing, "SKU", sav));
    }

    private File workbook(String name, String[][] rows) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // An array index becomes the sheet row, so rows[0] is the header, and every cell is
        // written as a text Label.
        WritableWorkbook wb = Workbook.createWorkbook(file);
        WritableSheet sheet = wb.createSheet("Sheet1", 0);
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                sheet.addCell(new Label(col, row, rows[row][col]));
            }
        }
        // jxl puts the cells into the file on write, and close releases it before a comparison
        // opens it.
        wb.write();
        wb.close();
        return file;
    }

    /** The assertion's element as a test case holds it; a null value leaves its child out. */
    private static Element element(String gldPath, String tgtPath, String key, String savPath)
            throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("Assertion");
        root.setAttribute("name", "Compare output");
        String[][] children = {{AssertResults.GOLDTGT, gldPath}, {AssertResults.ORGTGT, tgtPath},
                {AssertResults.KEY, key}, {AssertResults.SAVPATH, savPath}};
        for (String[] child : children) {
            if (child[1] != null) {
                Element e = doc.createElement(child[0]);
                e.setTextContent(child[1]);
                root.appendChild(e);
            }
        }
        return root;
    }

    /** The report's rows in the folder as sorted "key=status" pairs, the key in column 2. */
    private static List<String> report(File dir) throws Exception {
        // The name filter skips the .xls inputs and any other file in the folder.
        File[] reports = dir.listFiles((d, n) -> n.startsWith("Comparision Report") && n.endsWith(".csv"));
        assertEquals(1, reports.length);
        List<String> rows = new ArrayList<String>();
        List<String> lines = Files.readAllLines(reports[0].toPath());
        for (String line : lines.subList(1, lines.size())) {
            // Quotes are dropped before splitting; the key comes from the second cell and the
            // status from the last.
            String[] cells = line.replace("\"", "").split(",");
            rows.add(cells[1] + "=" + cells[cells.length - 1]);
        }
        // Sorting makes the check independent of the order in which the report's rows were
        // written.
        Collections.sort(rows);
        return rows;
    }
}
