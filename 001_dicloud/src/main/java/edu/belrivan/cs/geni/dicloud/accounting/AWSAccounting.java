package edu.belrivan.cs.geni.dicloud.accounting;

import edu.belrivan.cs.geni.dicloud.server.AWSAccoutingInterface;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * AWSAccounting is an implementation of AWSAcountingInterface, which provides accounting
 * functionality for AWS API usage and makes sure that an AWS account balance
 * does not go below a predefined minimum credit. The AWSAccounting class is
 * backed by an embedded Derby component so that it can later be queried for
 * historical data.
 * </p>
 * 
 * <p>
 * Since credit card charging for AWS usage is asynchronous and can be delayed,
 * which could lead to AWS credit going below this minimum credit, users need to
 * be disallowed from using AWS resources once this happens so that AWS credit
 * isn't charged arbitrarily.
 * </p>
 * 
 * <p>
 * Additionally, the AWSAccounting uses a thread to monitor all active EC2
 * instances used for all GENI users. If the credit runs out, active instances
 * are terminated.
 * </p>
 * 
 */
public class AWSAccounting extends UnicastRemoteObject implements AWSAccoutingInterface {

    /**
     * This is fixed so the serialized form of this remote object stays compatible across builds.
     */
    private static final long serialVersionUID = -4499066972970234213L;

    /** RMI name registration for the AWSAccounting object */
    public static final String RMI_NAME_REGISTRATION = "dicloud/aws";
    
    private Logger logger = Logger.getLogger(AWSAccounting.class);

    /** Handle to embedded database */
    private Connection conn;

    /** Pre-compiled SQL statements for adding log entries and calculating current credit balance */
    private PreparedStatement logPS, balancePS;

    /** Minimum credit left in an AWS account to be allowed to use AWS resources */
    private double minimumCredit;

    /** Thread monitoring EC2 usage by all GENI users */
    EC2MonitoringThread ec2monitor = null;

    /**
     * Creates a AWSAccounting instance with an embedded database backing up
     * the accounting information.
     * 
     * @param minimumCredit
     *            minimum credit needed to use AWS resources
     * @throws RemoteException
     *            is thrown when an RMI-related error occurs
     */
    public AWSAccounting(double minimumCredit) throws RemoteException {
        // Driver and database failures below are only logged. The object is still constructed, and
        // conn and the prepared statements may then be null.
        this.minimumCredit = minimumCredit;

        try {
            // Loading this class registers the embedded driver with DriverManager before the first
            // getConnection call.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            checkAndInitializeConnection();
            // Order matters here. Preparing a statement compiles it against aws_activity, so the
            // table must exist before the statements are prepared.
            createAwsActivityTable(conn);
            initializeConnectionOrPreparedStatements();
        } catch (ClassNotFoundException e) {
            logger.error("Could not find Derby in the classpath", e);
        } catch (SQLException e) {
            logger.error("Failed to initialize Derby database", e);
        }
    }

    /**
     * Checks the connection to the embedded database and creates base
     * connection if needed.
     * 
     * @throws SQLException
     */
    private void checkAndInitializeConnection() throws SQLException {
        // if base connection is non-null and valid, use it
        if (conn != null) {
            // Any failure of this minimal Derby query counts as a dead connection and leads to a
            // reconnect.
            try (Statement stmt = conn.createStatement()) {
                // try to execute a very simple query on existing connection
                stmt.executeQuery("values 1");
                // existing connection is ok, reuse it
                return;
            } catch (Exception e) {
                // ignore, we're going to re-open a new connection
            }
        }

        // connection is either null or invalid, we need to open a new one
        conn = DriverManager.getConnection("jdbc:derby:geniawsdb;create=true");
    }

    /**
     * Initializes database connection and prepared statements to insert AWS
     * activity into database and query current AWS credit balance.
     * 
     * @throws SQLException
     */
    private synchronized void initializeConnectionOrPreparedStatements() throws SQLException {
        checkAndInitializeConnection();

        // Statements belong to the connection that prepared them, so after a reconnect the old
        // ones are closed and replaced.
        if (logPS != null) {
            try {
                logPS.close();
            } catch (Exception ignore) {
            }
        }
        // The parameter order (when, service, operation, cost) follows the column order of the
        // CREATE TABLE.
        logPS = conn.prepareStatement("INSERT INTO aws_activity VALUES (?,?,?,?)");

        if (balancePS != null) {
            try {
                balancePS.close();
            } catch (Exception ignore) {
            }
        }
        // The balance is the plain sum of every cost. Credits are stored as positive amounts, so
        // expenses lower it only when logged as negative amounts.
        balancePS = conn.prepareStatement("SELECT SUM(cost) FROM aws_activity");
    }

    /**
     * Logs activity in the accounting database and terminates active
     * resources if credit is below the minimum credit.
     * 
     * @param activity
     *            AWSActivity instance to log in the database
     */
    public void logActivity(AWSActivity activity) throws Exception {

        try {
            // The statement is shared by the RMI calls and the monitoring thread, so one call at a
            // time sets its parameters and runs it
            synchronized (this) {
                logPS.setTimestamp(1, new Timestamp(activity.getTime()));
                logPS.setString(2, activity.getService());
                logPS.setString(3, activity.getOperation());
                logPS.setDouble(4, activity.getCost());

                // Exactly one inserted row is expected. Any other count is only logged, and the
                // method carries on.
                if (logPS.executeUpdate() != 1) {
                    logger.error("Unexpected number of rows update while logging activity " + activity);
                }
            }

            if (logger.isInfoEnabled()) {
                logger.info("Logging new activity @ " + activity.getTime());
                logger.info(" |-- Service: " + activity.getService());
                logger.info(" |-- Operation: " + activity.getOperation());
                logger.info(" '-- Cost: " + activity.getCost());
            }

        } catch (SQLException e) {
            logger.error("Failed to log activity" + activity, e);
            // try to re-initialize database connection
            try {
                // Re-preparing lets later calls succeed, but this call still ends by throwing.
                initializeConnectionOrPreparedStatements();
            } catch (SQLException e1) {
                logger.error("Failed to re-initialize database connection", e1);
            }
            throw new Exception("Failed to log activity" + activity, e);
        }

        // warn when credit is over if expense was non-zero
        if (!hasCreditLeft() && activity.getCost() < 0.0) {
            logger.warn("AWS credit has expired, terminating all active resources.");

            if(ec2monitor!=null) {
                ec2monitor.terminateActiveResources();
            }
        }
    }

    /**
     * Increases the current AWS account balance by logging credit activity.
     * 
     * @param credit
     *            credit amount to be added to current AWS account balance
     * @throws Exception
     */
    public void addCredit(float credit) throws Exception {
        // The credit is logged as a positive cost so that it raises SUM(cost). The float is
        // widened to double.
        AWSActivity creditActivity = new AWSActivity("Credit", "Payment", credit, System.currentTimeMillis());
        logActivity(creditActivity);
    }

    /**
     * Gets the current AWS credit balance.
     * 
     * @return amount of AWS credit left
     * @throws Exception
     */
    public synchronized double getBalance() throws Exception {
        try {
            ResultSet rs = balancePS.executeQuery();
            
            // SUM returns one row even on an empty table. Its SQL NULL then reads as 0.0 through
            // getDouble.
            if(!rs.next()) return 0.0;
            else return rs.getDouble(1);
            
        } catch (SQLException e) {
            logger.error("Failed to retrieve balance", e);

            // try to re-initialize database connection if needed
            try {
                initializeConnectionOrPreparedStatements();
            } catch (SQLException e1) {
                logger.error("Failed to re-initialize database connection", e1);
            }

            throw new Exception("Failed to lretrieve balance", e);
        }
    }

    /**
     * Gets the minimum credit needed for account to be able to use AWS
     * resources.
     * 
     * @return credit left limit
     */
    public double getMinimumCredit() {
        return minimumCredit;
    }

    /**
     * Sets mimimum credit for AWS accounting, which specifies the minimum
     * amount of credit the AWS account needs to possess for any GENI user to be
     * allowed to use AWS resources.
     * 
     * @param minimumCredit
     *            the minimumCredit to set
     */
    public void setMinimumCredit(double minimumCredit) {
        this.minimumCredit = minimumCredit;
    }

    /**
     * After examining current AWS credit balance left, this method returns true
     * if account has enough credit to be used by any user
     * 
     * @return true if there is enough credit left on AWS account
     * @throws Exception
     */
    public boolean hasCreditLeft() throws Exception {
        double balance = getBalance();
        if (logger.isInfoEnabled()) {
            logger.info("Balance left: " + balance + " (minimum credit is " + minimumCredit + ")");
        }
        // The comparison is inclusive: a balance exactly equal to the minimum still counts as
        // enough credit.
        return (balance >= minimumCredit);
    }

    /**
     * Performs database initialization for AWS accounting component. This
     * method creates an empty AWS_ACTIVITY table in the Derby database backing
     * the AWS accounting component.
     */
    private void createAwsActivityTable(Connection conn) throws SQLException {
        try {
            Statement stmt = conn.createStatement();
            // Service names longer than 20 characters and operations longer than 1000 make the
            // insert fail rather than being stored.
            stmt.executeUpdate("CREATE TABLE aws_activity "
                + "(when TIMESTAMP, service VARCHAR(20), operation VARCHAR(1000), cost DOUBLE)");
        } catch (SQLException e) {
            // X0Y32: table already exists
            if (!"X0Y32".equals(e.getSQLState())) {
                logger.error("Failed to create aws_activity table ", e);
                throw e;
            }
        }
    }

    /**
     * Adds the instance to the EC2 monitoring thread, starting the thread
     * if it is not running yet.
     * 
     * @param instance
     */
    public void startEC2Monitoring(EC2Instance instance) {
        // The monitor is created and started only once, on the first instance. Later instances
        // join the same thread.
        synchronized (this) {
            if (ec2monitor == null) {
                ec2monitor = new EC2MonitoringThread(this);
                ec2monitor.start();
            }
        }

        ec2monitor.addInstance(instance);
    }

    /**
     * Resets current Derby database.
     */
    public void resetDatabase() throws SQLException {
        // This removes every row, so the balance reads 0.0 and the history is empty afterwards.
        // The table itself remains.
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("DELETE FROM aws_activity");
        }
    }

    /**
     * Shuts down client connection to embedded Derby and shutdowns embedded
     * Derby system.
     */
    public void shutdown() {
        // Instances are terminated on shutdown whatever credit remains.
        if (ec2monitor != null) {
            ec2monitor.terminateActiveResources();            
        }
        
        if(conn != null) {
            try { conn.close(); }
            catch(Exception e) { }
        }
        
        try {
            // Derby reports a completed shutdown by throwing SQLException, so this catch is
            // reached on success as well.
            DriverManager.getConnection("jdbc:derby:geniawsdb;shutdown=true");
        } catch (SQLException e) {
            logger.error("Failed to shutdown Derby", e);
        }        
    }

    /**
     * Returns history of AWS activity sorted by time from latest activity.
     */
    public List<AWSActivity> getHistory(int historySize) throws RemoteException, Exception {
        checkAndInitializeConnection();
        // Closing the statement closes its result set too, however the reading ends
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM aws_activity ORDER BY when DESC")) {
            // Only the newest historySize rows are returned. In JDBC, 0 means no limit and a
            // negative value throws SQLException.
            ps.setMaxRows(historySize);
            ResultSet rs = ps.executeQuery();

            List<AWSActivity> result = new LinkedList<AWSActivity>();
            while(rs.next()) {
                // Columns are read by table position (1 when, 2 service, 3 operation, 4 cost),
                // while the constructor takes service, operation, cost and time.
                result.add(new AWSActivity(rs.getString(2), rs.getString(3), rs.getDouble(4), rs.getTimestamp(1).getTime()));
            }        
            rs.close();
        
            return result;
        }
    }

}
