/*
 * Runs a spreadsheet comparison from the command line, with fixed paths and a fixed key.
 * copySrcResultSet loads the golden workbook's first sheet into an H2 table Results under the save
 * folder and turns the key column names into table positions. Compare_Target then looks up each
 * target row by those positions, writes a status for every row, inserts unmatched or differing
 * target rows, and saves the table as a CSV report before deleting the database. The two steps
 * must run in that order, because the second reads the table and the rewritten key that the first
 * one produces.
 */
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

public class testCompare {
    /**
     * Runs one comparison with the hard-coded paths and the single key column; the boolean result
     * is discarded.
     */
    public static void main(String[] args) {
        String sourcePath= "C:\\DevTest\\Projects\\DF_CORE_TRANSLATOR\\Data\\Output\\Translator.xls";
        String goldenCopyPath= "C:\\DevTest\\Projects\\DF_CORE_TRANSLATOR\\Data\\Input\\GoldenCopyTranslator.xls";
        String Key= "DF_SKU_NBR";
        String saveResults= "C:\\DevTest\\Projects\\DF_CORE_TRANSLATOR\\Data\\Output\\";
        compareResults(sourcePath,goldenCopyPath ,Key ,saveResults );

    }
    public static boolean compareResults(String SourcePath, String GCPath, String Key, String savepath)
    {
        // Any exception leaves this as Failed, so the method returns false.
        String TCStatus = ("Failed");
        try{
            //Copy the Golden Copy to H2 database
            String TgtKey = copySrcResultSet(GCPath,Key,savepath);
            //Compare the target workbook against the H2 database
            TCStatus = Compare_Target(SourcePath,TgtKey,savepath);
        }
        catch(Exception ex){ex.printStackTrace();}
        // True only for the "Passed" string from Compare_Target; "Failed" and "N/A" give false.
        if (TCStatus == ("Passed")) return true;
        else          return false;
    }
        public static String copySrcResultSet(String gldWBPath,String Key,String Savepath){
        Connection conn = null;
        try{
            String AlterQuery = "ALTER TABLE " + "Results" + " ADD PRIMARY KEY (ID)";
            // Clears the previous test database in the save folder so the CREATE TABLE does not
            // meet an existing table.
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
                // Generated ID takes position 1, which shifts sheet column c to table position c +
                // 2.
                sb.append("ID INTEGER" + "( "+10+" ) NOT NULL AUTO_INCREMENT");
                for (int col = 0; col < sheet.getColumns(); col++)
                {//we start by creating a header row of DB Columns in Source
                    if (col > 0){sbcolNames.append(", ");}
                    sb.append(", ");
                    String columnName = sheet.getCell(col, 0).getContents();
                    String columnType = "VARCHAR";
                    sb.append(quoteIdentifier(columnName)).append(" ").append(columnType);
                    sbcolNames.append(quoteIdentifier(columnName));
                    // Header text is compared exactly, before quoteIdentifier upper-cases it.
                    if (Arrays.asList(Key.split(",")).contains(columnName))
                    {
                        sb.append(" NOT NULL ");
                        // Rewrites only whole comma-separated entries: key DF_SKU_NBR found in
                        // sheet column 0 becomes "2".
                        Key = Key.replaceAll("(^|,)" + Pattern.quote(columnName) + "(?=,|$)", "$1" + (col + 2));}
                }
            }
            // Every golden row is stored with Status_Cd No Target until a target row finds it.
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
                    if (col > 0){
                        sbcolValues.append(", ");
                    }
                    if ((sheet.getCell(col, row).getContents() == null)&&(!(sheet.getCell(col, row).getContents().replace(" ", "")).equals(""))) {sbcolValues.append("''");}
                    else{
                        // Cells are trimmed and their apostrophes doubled before being embedded as
                        // text literals.
                        sbcolValues.append("'").append(((sheet.getCell(col, row).getContents()).trim()).replace("'", "''")).append("'");}
                }
                // ID is left out of the column list so AUTO_INCREMENT fills it.
                stat.execute("INSERT INTO " + "Results" + " ( " + sbcolNames.toString() + ",Status_Cd " + ") VALUES ( " + sbcolValues.toString() + " ," + "'No Target'" + ");");
                sbcolValues.setLength(0);
            }
            // Returns positions such as "2", or null on failure, which Compare_Target turns into
            // Failed.
            return Key;
        }
        catch (Exception ex){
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
                // Updatable, scrollable results let the loop count the matches and update
                // Status_Cd in place.
                final Statement statSel=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                // The false condition fetches no rows but yields the column metadata used to size
                // the INSERT.
                rsQSrc = statSel.executeQuery("SELECT * FROM " + "Results" + " WHERE " + "1=2");
                rsmdresultSrc = rsQSrc.getMetaData();
                String ColString="";
                // One placeholder per table column: count - 1 here plus the final one in the
                // statement.
                for (int i=0;i<rsmdresultSrc.getColumnCount()-1;i++){ if (!(ColString=="")) ColString = ColString +",";  ColString = ColString +"?"; }
                PreparedStatement preStat = conn.prepareStatement("INSERT INTO " + "Results" + " VALUES ( " + ColString + ",?)");
                // ID stays null so H2 gives each queued row its AUTO_INCREMENT value.
                preStat.setObject(1, null);
                for (int row = 1; row < sheet.getRows(); row++){
                    StringBuilder selQuery = new StringBuilder();
                    // Key position k is read from target sheet column k - 2, so the target sheet
                    // must share the golden layout; all key parts are joined with AND.
                    for (String s : KeyString) {
                        // An entry that did not resolve to a position becomes 1, the ID column.
                        if (!isNumeric(s))  {s="1";}
                        if (selQuery.length() > 0){selQuery.append(" AND ");}
                        selQuery.append(quoteIdentifier(rsmdresultSrc.getColumnName(Integer.parseInt(s))) + " = '" + (sheet.getCell(Integer.parseInt(s) - 2, row).getContents()).trim().replace("'", "''") + "'");
                    }
                    if (selQuery!=null){rsQSrc = statSel.executeQuery("SELECT * FROM " + "Results" + " WHERE  ( " + selQuery.toString() + ")");rsmdresultSrc = rsQSrc.getMetaData();}
                    System.out.println("SELECT * FROM " + "Results"  + " WHERE   " + selQuery.toString());
                    int columnCountSrc = rsmdresultSrc.getColumnCount();
                    // With no golden row for this key, the target row is queued with status No
                    // Source.
                    if (!rsQSrc.next()){
                        for (int i = 2; i < columnCountSrc; i++)
                        {
                            if (sheet.getCell(i - 2, row).getContents() != null){preStat.setObject(i, sheet.getCell(i - 2, row).getContents());}
                            else{preStat.setObject(i, "");}
                        }
                        // Queued rows are inserted only after the loop, so they cannot answer
                        // later lookups.
                        preStat.setObject(columnCountSrc, "No Source");TCStatus = "Failed";preStat.addBatch();
                    }
                    else{
                        // Reads the number of matches from the last row's position, then rewinds
                        // so every match is visited.
                        rsQSrc.last();
                        int SrcRowCount=rsQSrc.getRow();
                        rsQSrc.beforeFirst();
                        while (rsQSrc.next()){
                            // A duplicate key in the golden data marks every matching row Multi
                            // Source.
                            if (SrcRowCount>1){ rsQSrc.updateObject("Status_Cd", "Multi Source"); TCStatus = "Failed";}
                            else if(SrcRowCount==1){
                                boolean isMatch=true;
                                System.out.println("Column count is : " + columnCountSrc);
                                // Checks each data column between ID and Status_Cd; any trimmed
                                // difference fails the match.
                                for (int i = 2; i < (columnCountSrc); i++)  {
                                    if (i == 1) {isMatch = true;}
                                    else if (sheet.getCell(i-2, row).getContents() != null && !((sheet.getCell(i - 2, row).getContents().trim()).equals(rsQSrc.getObject(i).toString().trim()))) {
                                        isMatch = false;
                                    }
                                }
                                if(isMatch) rsQSrc.updateObject("Status_Cd", "Match");
                                else{ rsQSrc.updateObject("Status_Cd", "Mismatch");
                                    for (int i = 2; i < columnCountSrc; i++)
                                    {
                                        if (sheet.getCell(i - 2, row).getContents() != null){preStat.setObject(i, sheet.getCell(i - 2, row).getContents());}
                                        else{preStat.setObject(i, "");}
                                    }
                                    preStat.setObject(columnCountSrc, "Mismatch");preStat.addBatch();
                                    TCStatus = "Failed";
                                }
                            }rsQSrc.updateRow();}
                    }
                }
                // Runs all the queued inserts in one batch.
                preStat.executeBatch();
                // Golden rows that no target row matched fail the test too.
                PreparedStatement preNoTgt = conn.prepareStatement("SELECT Count(*) FROM " + "Results" + " WHERE Status_Cd = ?");
                preNoTgt.setString(1, "No Target");
                ResultSet rsNoTgt = preNoTgt.executeQuery();
                // Any golden row still at No Target means a target row was missing, which fails
                // the test.
                rsNoTgt.next();if (rsNoTgt.getInt(1) > 0) TCStatus = "Failed";
                rsQSrc = statSel.executeQuery("SELECT Count(*) FROM " + "Results");
                rsQSrc.next();System.out.println(":Total Records Compared " + rsQSrc.getObject(1).toString());
                System.out.println(":Saving the Results...");
                // Minute resolution on a 24-hour clock: runs in the same minute write one report
                // name.
                String Filename = "Comparision Report" + new SimpleDateFormat("yyyyMMddHHmm").format(new
                        Date()) + ".csv";
                // H2 CSVWRITE exports the table ordered by the key positions, for example ORDER BY
                // 2.
                statSel.executeQuery("CALL CSVWRITE('" + savepath + "/" + Filename
                        + "', 'SELECT * FROM Results ORDER BY " + Key + "')");
                // Closes and removes the database so the next run starts empty.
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
        // Upper-cases with the English locale and escapes embedded double quotes, so DF"X becomes
        // "DF""X".
        return "\"" + name.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
    }

    /**
     * To make sure the value passed is numerci
     * @param str
     * @return
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            // Null is treated as not numeric; otherwise any text Double.parseDouble accepts
            // passes.
            if (str==null) throw new NumberFormatException();
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }
}
