/*
 * Compares two spreadsheet workbooks as a test assertion. The first sheet of a golden workbook is
 * loaded into a file-based H2 table named Results. Each row of the first sheet of a target
 * workbook is then looked up there by its key columns and marked Match, Mismatch, No Source or
 * Multi Source, while golden rows that no target row reaches keep No Target. copySrcResultSet must
 * run before Compare_Target, because it creates the table and rewrites the key names into the
 * column positions that Compare_Target relies on. The assertion passes only if every row ends as
 * Match.
 */
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;

import org.h2.tools.DeleteDbFiles;
import org.w3c.dom.Element;

/**
 * Connects the comparison to the assertion framework: initialize reads the settings from the
 * test's XML, and evaluate runs the comparison with them.
 */
public class AssertResults extends Assertion{
		/**
		 * Each constant serves both as a parameter key and as the child element name that
		 * initialize reads.
		 */
		public static final String GOLDTGT="gldPath";
		public static final String ORGTGT="tgtPath";
		public static final String SAVPATH="savPath";
		public static final String KEY="key";
		public String getTypeName() {return "Assert the Resultsets";}
		/**
		 * Each setting stays an empty string until initialize replaces it with the element text.
		 */
		private String gldPath = "";
		private String tgtPath= "";
		private String savPath = "";
		private String key = "";
		/**
		 * The parameters use the same keys that initialize looks up, and they carry the fields'
		 * current values.
		 */
		@Override
		 public ParameterList getCustomParameters() {
			 ParameterList pl = new ParameterList();
			 pl.addParameter(new Parameter("Path of the Golden Target", GOLDTGT, gldPath, String.class));
			 pl.addParameter(new Parameter("Path of the Original Target", ORGTGT, tgtPath, String.class));
			 pl.addParameter(new Parameter("Key to Compare", KEY, key, String.class));
			 pl.addParameter(new Parameter("Path to save the results", SAVPATH, savPath, String.class));
			 return pl;
		}

	/**
	     * Return the evaluation of this assertion
	     * @param ts The TestScope to evaluate from
	     * @param oresult Test object's return result
	     * @return true if the test is successful
	     */

		  public boolean evaluate(TestExec ts, Object oresult) {
		        // The target path is passed as the workbook to check, and the golden path as the
		        // one loaded into H2; the comparison result alone decides the outcome.
		        return compareResults(tgtPath,gldPath , key, savPath);
		    }

		  /**
		   * Reads each setting from the child element named by its constant. Only the two workbook
		   * paths are checked, so a null golden or target path raises TestDefException, while a
		   * null key or save path passes through.
		   */
		  public void initialize(Element rNode) throws TestDefException {
		       gldPath = XMLUtils.getChildText(XMLUtils.findChildElement(rNode,GOLDTGT));
		       tgtPath= XMLUtils.getChildText(XMLUtils.findChildElement(rNode, ORGTGT));
		       savPath= XMLUtils.getChildText(XMLUtils.findChildElement(rNode, SAVPATH));
		       key= XMLUtils.getChildText(XMLUtils.findChildElement(rNode, KEY));
		       if ((gldPath == null) || (tgtPath == null)) {
		           throw new TestDefException(rNode.getAttribute("name"), "Enter valid File Path", null);
		       }
		   }
     /**
         * Compare the target result with the Golden Copy
     * @param SourcePath
     * @param GCPath
     * @param Key
     * @param savepath
     * @return
     */
    public static boolean compareResults(String SourcePath, String GCPath, String Key, String savepath)
    {
        // Starts as Failed, so an exception from either step yields false.
        String TCStatus = ("Failed");
        try{
            //Copy the Golden Copy to H2 database
            String TgtKey = copySrcResultSet(GCPath,Key,savepath);
            //Compare the target workbook against the H2 database
            TCStatus = Compare_Target(SourcePath,TgtKey,savepath);
        }
        catch(Exception ex){ex.printStackTrace();}
        // Only the "Passed" status from Compare_Target returns true; "Failed" and "N/A" both
        // return false.
        if (TCStatus == ("Passed")) return true;
        else          return false;
    }
    /**
     * Creates the Source database and populated Source
     * @param gldWBPath
     * @param Key
     * @param Savepath
     * @return
     */
    public static String copySrcResultSet(String gldWBPath,String Key,String Savepath){
        Connection conn = null;
        try{
            // The primary key on the generated ID is added after the CREATE has run, because the
            // CREATE text only declares the columns.
            String AlterQuery = "ALTER TABLE " + "Results" + " ADD PRIMARY KEY (ID)";
            // Removes any earlier database named test in the save folder, so the table can be
            // created from scratch.
            DeleteDbFiles.execute(Savepath, "test", true);
            Class.forName("org.h2.Driver");
            conn = DriverManager.getConnection("jdbc:h2:" + Savepath + "/test");
            File inputWorkbook = new File(gldWBPath);
            Workbook wbSrc = Workbook.getWorkbook(inputWorkbook);
            Sheet sheet = wbSrc.getSheet(0);
            Statement stat = conn.createStatement();
            StringBuilder sb = new StringBuilder(1024);
            StringBuilder sbcolNames = new StringBuilder() ;
            StringBuilder sbcolValues = new StringBuilder() ;
            //build up String to creete the table
            if (sheet.getColumns() > 0)
            {
                sb.append("Create table ").append("Results").append(" ( ");
                // ID is table column 1, so sheet column c becomes table column c + 2, since JDBC
                // column positions start at 1.
                sb.append("ID INTEGER" + "( "+10+" ) NOT NULL AUTO_INCREMENT");
                for (int col = 0; col < sheet.getColumns(); col++)
                {//we start by creating a header row of DB Columns in Source
                    if (col > 0){sbcolNames.append(", ");}
                    sb.append(", ");
                    String columnName = sheet.getCell(col, 0).getContents();
                    String columnType = "VARCHAR";
                    sb.append(quoteIdentifier(columnName)).append(" ").append(columnType);
                    sbcolNames.append(quoteIdentifier(columnName));
                    // Key names are matched exactly against the raw header text, before
                    // upper-casing; a name that is not in the header stays in the key as text.
                    if (Arrays.asList(Key.split(",")).contains(columnName))
                    {
                        sb.append(" NOT NULL ");
                        // Replaces the whole comma-separated entry with its table position. With
                        // key "SKU,STORE", SKU in sheet column 0 and STORE in column 3, the key
                        // becomes "2,5". The captured separator and the lookahead stop SKU from
                        // matching inside a name like SKU_NO.
                        Key = Key.replaceAll("(^|,)" + Pattern.quote(columnName) + "(?=,|$)", "$1" + (col + 2));
                    }
                }
            }
            // Status_Cd is always the last column; every golden row is inserted as No Target, and
            // the comparison overwrites that status later.
            sb.append(" ,Status_Cd " + "VARCHAR( "+20+" ) ) ");
            System.out.println(sb.toString());
            System.out.println(sbcolNames.toString());
            System.out.println("Total Rows are " + sheet.getRows());
            stat.execute(sb.toString());
            stat.execute(AlterQuery);
            //Now populate the Source Data
            for (int row = 1; row < sheet.getRows(); row++)
            {
                for (int col = 0; col < sheet.getColumns(); col++)
                {
                    if (col > 0){sbcolValues.append(", ");}
                    if ((sheet.getCell(col, row).getContents() == null)&&(!(sheet.getCell(col, row).getContents().replace(" ", "")).equals("")))
                    {sbcolValues.append("''");}
                    else{
                        // Values are trimmed and their single quotes doubled so they fit inside
                        // the SQL literal; every column is stored as text.
                        sbcolValues.append("'").append(((sheet.getCell(col, row).getContents()).trim()).replace("'", "''")).append("'");}
                }
                // The column list names each sheet column explicitly, so ID is left to
                // AUTO_INCREMENT.
                stat.execute("INSERT INTO " + "Results" + " ( " + sbcolNames.toString() + ",Status_Cd " + ") VALUES ( " + sbcolValues.toString() + " ," + "'No Target'" + ");");
                // Empties the value buffer so the next row starts clean.
                sbcolValues.setLength(0);
            }
            // The returned key now holds table positions, such as "2,5", which Compare_Target uses
            // both to look up rows and to order the report.
            return Key;
        }
        catch (Exception ex){
            // Any failure returns null, which makes Compare_Target report Failed without opening
            // the database.
            System.out.println("ERROR :" + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
        finally {if (conn != null) {
            try {
                conn.close();conn = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }}}
    }
    /**
     * Method to compare the Target and Source
     * @param srcWBPath
     * @param Key
     * @param savepath
     * @return
     */
    public static String Compare_Target(String srcWBPath,String Key,String savepath){
        Connection conn=null;
        // A null key means the golden copy was not loaded, so nothing can pass.
        String TCStatus = (Key == null) ? "Failed" : "Passed";
        try{
            if (Key!=null)
            {
                ResultSet rsQSrc = null;
                ResultSetMetaData rsmdresultSrc = null;
                if (Key==null){ Key="1";}
                String[] KeyString=Key.split(",");
                Class.forName("org.h2.Driver");
                conn = DriverManager.getConnection("jdbc:h2:"+savepath+"/test");
                File inputWorkbook = new File(srcWBPath);
                Workbook wbSrc = Workbook.getWorkbook(inputWorkbook);
                Sheet sheet = wbSrc.getSheet(0);
                // Scroll-insensitive and updatable, so matches can be counted with last() and
                // Status_Cd can be written back into golden rows with updateObject and updateRow.
                final Statement statSel=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                // A condition that is never true returns no rows but still gives the table's
                // column metadata.
                rsQSrc = statSel.executeQuery("SELECT * FROM " + "Results" + " WHERE " + "1=2");
                rsmdresultSrc = rsQSrc.getMetaData();
                String ColString="";
                //Build up the insert statement
                for (int i=0;i<rsmdresultSrc.getColumnCount()-1;i++){
                    if (!(ColString==""))ColString = ColString +",";
                    ColString = ColString +"?";
                }
                PreparedStatement preStat = conn.prepareStatement("INSERT INTO " + "Results" + " VALUES ( " + ColString + ",?)");
                // ID stays null so H2 gives each queued row its AUTO_INCREMENT value.
                preStat.setObject(1, null);
                // Row 0 of the target sheet is treated as a header and skipped, just as in the
                // golden sheet.
                for (int row = 1; row < sheet.getRows(); row++){
                    StringBuilder selQuery = new StringBuilder();
                    // Each key position k names table column k and target sheet column k - 2, so
                    // the target sheet must use the golden column order. Key "2,5" with values A1
                    // and S9 gives "SKU" = 'A1' AND "STORE" = 'S9'.
                    for (String s : KeyString) {
                        // A key entry that is still a name, because the header lacked it, falls
                        // back to position 1, the ID column.
                        if (!isNumeric(s))  {s="1";}
                         if (selQuery.length() > 0)
                        {
                            selQuery.append(" AND ");
                        }
                        selQuery.append(quoteIdentifier(rsmdresultSrc.getColumnName(Integer.parseInt(s))) + " = '" + (sheet.getCell(Integer.parseInt(s) - 2, row).getContents()).trim().replace("'", "''") + "'");
                    }
                    if (selQuery!=null){
                        rsQSrc = statSel.executeQuery("SELECT * FROM " + "Results" + " WHERE  ( " + selQuery.toString() + ")");
                        rsmdresultSrc = rsQSrc.getMetaData();
                    }
                    System.out.println("SELECT * FROM " + "Results"  + " WHERE   " + selQuery.toString());
                    int columnCountSrc = rsmdresultSrc.getColumnCount();
                    // No golden row has this key, so the target row's raw cell texts are queued as
                    // a new row with status No Source.
                    if (!rsQSrc.next()){
                        for (int i = 2; i < columnCountSrc; i++)
                        {
                            if (sheet.getCell(i - 2, row).getContents() != null){
                                preStat.setObject(i, sheet.getCell(i - 2, row).getContents());
                            }
                            else{
                                preStat.setObject(i, "");}
                        }
                        // The row is only queued here; the batch runs after the loop, so later
                        // lookups still see only the golden rows.
                        preStat.setObject(columnCountSrc, "No Source");TCStatus = "Failed";preStat.addBatch();
                    }
                    else{
                        // Moves to the last row to read the match count, then rewinds so the while
                        // loop visits every matched row.
                        rsQSrc.last();
                        int SrcRowCount=rsQSrc.getRow();
                        rsQSrc.beforeFirst();
                        while (rsQSrc.next()){
                            // Several golden rows share this key, so each is marked Multi Source
                            // without comparing any values.
                            if (SrcRowCount>1){ rsQSrc.updateObject("Status_Cd", "Multi Source"); TCStatus = "Failed";}
                            else if(SrcRowCount==1){
                                boolean isMatch=true;
                                System.out.println("Column count is : " + columnCountSrc);
                                // Compares each data column, from table position 2 up to the one
                                // before Status_Cd, using trimmed target text against the golden
                                // value, which was trimmed when loaded.
                                for (int i = 2; i < (columnCountSrc); i++)  {
                                    if (i == 1) {
                                        isMatch = true;
                                    } else if (sheet.getCell(i-2, row).getContents() != null && !((sheet.getCell(i - 2, row).getContents().trim()).equals(rsQSrc.getObject(i).toString().trim()))) {
                                        isMatch = false;
                                    }
                                }
                                if(isMatch) rsQSrc.updateObject("Status_Cd", "Match");
                                else{ rsQSrc.updateObject("Status_Cd", "Mismatch");
                                    for (int i = 2; i < columnCountSrc; i++)
                                    {
                                        if (sheet.getCell(i - 2, row).getContents() != null){
                                            preStat.setObject(i, sheet.getCell(i - 2, row).getContents());
                                        }
                                        else{
                                            preStat.setObject(i, "");}
                                    }
                                    preStat.setObject(columnCountSrc, "Mismatch");preStat.addBatch();
                                    TCStatus = "Failed";
                                }
                            }rsQSrc.updateRow();}
                    }
                }
                // Inserts all the queued target rows together.
                preStat.executeBatch();
                // Golden rows that no target row matched fail the test too.
                PreparedStatement preNoTgt = conn.prepareStatement("SELECT Count(*) FROM " + "Results" + " WHERE Status_Cd = ?");
                preNoTgt.setString(1, "No Target");
                ResultSet rsNoTgt = preNoTgt.executeQuery();
                rsNoTgt.next();if (rsNoTgt.getInt(1) > 0) TCStatus = "Failed";
                // The total counts the golden rows plus the inserted target rows.
                rsQSrc = statSel.executeQuery("SELECT Count(*) FROM " + "Results");
                rsQSrc.next();System.out.println(":Total Records Compared " + rsQSrc.getObject(1).toString());
                System.out.println(":Saving the Results...");
                // The name has minute resolution on a 24-hour clock, so runs in the same minute
                // write the same file.
                String Filename = "Comparision Report" + new SimpleDateFormat("yyyyMMddHHmm").format(new
                        Date()) + ".csv";
                // H2's CSVWRITE writes the query result to the file. ORDER BY takes the key
                // positions, so "2,5" sorts by the two key columns.
                statSel.executeQuery("CALL CSVWRITE('" + savepath + "/" + Filename
                        + "', 'SELECT * FROM Results ORDER BY " + Key + "')");
                // Deletes the database once the report is written, so nothing carries over into
                // the next run.
                conn.close();conn=null;DeleteDbFiles.execute(savepath, "test", true);
            }
            return TCStatus;
        }catch(Exception ex){System.out.println(ex.getMessage());ex.printStackTrace();return "N/A";}
        finally {if (conn!=null){
            try{
                conn.close();conn=null;DeleteDbFiles.execute(savepath, "test", true);}catch(SQLException e){e.printStackTrace();}
        }}
    }
    private static String quoteIdentifier(String name)
    {
        // Upper-cases with the English locale so the result does not depend on the default locale,
        // doubles any embedded double quotes, and wraps the name: sku"a becomes "SKU""A". The
        // create, insert and lookup steps all quote names through this method, so they agree.
        return "\"" + name.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
    }
    /**
     * To make sure the value passed is numerci
     * @param str
     * @return
     */
    public static boolean isNumeric(String str)
    {
        // Anything Double.parseDouble accepts counts as numeric, including "2.0"; null returns
        // false.
        try
        {
            if (str==null)  {throw new NumberFormatException(); }
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }
						
}
