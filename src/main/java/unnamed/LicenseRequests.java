package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import eu.memshare.export.dao.MemshareFile;
import eu.memshare.export.dao.MemshareNode;
import eu.memshare.export.dao.NodeFilter;
import eu.memshare.export.main.MemshareClient;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;

import ro.ixsanix.ecr.EcrMainGuiImpl;

public class LicenseRequests {

    private MemshareClient memshareClient;
    
    private static LicenseRequests instance;
    private MemshareSettings settings;
    
    private static String keyFileName="licensing_memshare_key.bin";
    
    public static final Pattern sixDigitsPattern = Pattern.compile("^[0-9]{6}$", Pattern.CASE_INSENSITIVE);
    public static final Pattern hardwareIdPattern = Pattern.compile("^[A-Z]{2}[0-9]{10}$", Pattern.CASE_INSENSITIVE);
    
    
    private static String logTag = LicenseRequests.class.getSimpleName();
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    private static DecimalFormat integerFormat = new DecimalFormat("###0");
    private static DecimalFormat doubleFormat = new DecimalFormat("#,##0");

    public static boolean handleLicenseRequest(LicenseOperation reader, LicenseData oldLicence,
	    FieldParts request,
	    ResellerInfo requestResellerInfo, 
	WarningNotifier eventGui, File savePath, GuiHolder callback,
	Vector<String> errMsg) {
	LicenseOperation sendType = null;
	Boolean fileSave = null;
	boolean sent = false;
	Integer serialNumber = request.first.length()>0 ? Integer.parseInt(request.first.toString()) : null;
	switch(reader) {
	case trialBG:
	    // background trial: no dialog, the request is sent as a trial
	    updateLicenseAttributes(oldLicence, request.getCounter(), "fiscalWireBasic", serialNumber);
	    sent = sendRequest(oldLicence, eventGui, requestResellerInfo, LicenseOperation.trial, EcrMainGuiImpl.buildRequestCode(request.label), savePath, false);
	    break;
	case extend:
	case trial:
	    fileSave=false;
	case newLicense: {
	    if(fileSave==null){
		fileSave=true;
	    }
	    int nextSN = Integer.parseInt(LicenseRequests.getAttributeValue(oldLicence, AttributeGroup.Licenta_App.name(), AttributeKey.sequence.name()));
	    nextSN++;
	    if(serialNumber != null) {
		nextSN = serialNumber;
	    }
	    LicenseRequests.setAttributeValue(oldLicence, AttributeGroup.Licenta_App.name(), AttributeKey.sequence.name(), String.valueOf(nextSN));

	    updateLicenseAttributes(oldLicence, request.getCounter(), "fiscalWireBasic",nextSN);
	    LicenseRequestDialog dialog = new LicenseRequestDialog(oldLicence, "http://archive.example/fiscalwireapps.txt",
		    "http://archive.example/fiscalwiremodules.txt", new SecondaryStringConverter(request),
		    Integer.parseInt(request.second.toString()), true);

	    // modal dialog centered over the main frame
	    JFrame frame = AppWindow.window;
	    JDialog jDialog = new JDialog(frame, "Cerere licenta", true);
	    jDialog.setLayout(new GridBagLayout());
	    GridBagConstraints constraints = new GridBagConstraints();
	    constraints.fill = GridBagConstraints.BOTH;
	    constraints.insets = new Insets(0, 0, 0, 0);
	    constraints.weightx = 1.0;
	    constraints.weighty = 1.0;
	    constraints.gridheight = 1;
	    constraints.gridwidth = 1;
	    constraints.anchor = GridBagConstraints.CENTER;
	    constraints.gridy = 0;
	    constraints.gridx = 0;
	    jDialog.add(dialog, constraints);
	    jDialog.pack();
	    if (frame != null) {
		int width = (int) (frame.getWidth() / 1.2);
		int height = (int) (frame.getHeight() / 1.2);
		int x = frame.getX() + (frame.getWidth() - width) / 2;
		int y = frame.getY() + (frame.getHeight() - height) / 2;
		if (x < 0) {
		    x = 0;
		}
		if (y < 0) {
		    y = 0;
		}
		jDialog.setBounds(x, y, width, height);
	    }
	    dialog.setDialog(jDialog);
	    jDialog.setVisible(true);

	    LicenseData newLicence = dialog.getResultLicense();
	    if (newLicence != null) {
		String hIdentifier = LicenseRequests.getAttributeValue(newLicence, AttributeGroup.Licenta_App.name(), AttributeKey.hdd_id.name());
		String msg = null;
		if (StringUtils.isNotBlank(msg = LicenseRequests.matches2(LicenseRequests.sixDigitsPattern, hIdentifier) ? null
			: (LicenseRequests.matches2(LicenseRequests.hardwareIdPattern, hIdentifier) ? null
				: "Identificatorul hardware incorect ( trb sa fie de forma 123456 sau XX0123456789 ))"))) {
		    callback.gui.logMessage(msg, MessageKind.WARNING);
		    errMsg.add( "Indentificator hardware incorect");
		    return false;
		}
		setAttributeValue(newLicence, AttributeGroup.Licenta_App.name(), AttributeKey.sequence.name(),  String.valueOf(nextSN));

		Date now = new Date();
		now = Dialogs.addDays(now, request.getCounter());
		// the expiry date is the earlier of the requested date and today + number of days

		String newLicDate = LicenseRequests.getAttributeValue(newLicence, AttributeGroup.Licenta_App.name(), AttributeKey.data_expirare.name());
		try {
		    Date parsedDate = dateFormat.parse(newLicDate);
		    if(parsedDate.before(now)){
			now = parsedDate;
		    }

		    String dateToSet = dateFormat.format(now);
		    LicenseRequests.setAttributeValue(newLicence, AttributeGroup.Licenta_App.name(), AttributeKey.data_expirare.name(),
			    dateToSet);
		} catch (ParseException e) {
		    AppLogger.logException(LicenseRequests.class.getName(), e);
		    errMsg.add( "data expirare incorecta");
		    return false;
		}
		sent = sendRequest(newLicence, eventGui, requestResellerInfo, reader, EcrMainGuiImpl.buildRequestCode(hIdentifier), savePath, fileSave);
	    }
	    break;
	}
	case newLicenseAfterTrialBackgroud:
	    sendType = LicenseOperation.newLicense;
	    fileSave = true;
	case extendBackground: {
	    if(fileSave==null){
		fileSave=false;
	    }
	    if(sendType==null){
		sendType=LicenseOperation.extend;
	    }
	    int nextSN = Integer.parseInt(LicenseRequests.getAttributeValue(oldLicence, AttributeGroup.Licenta_App.name(), AttributeKey.sequence.name()));
	    nextSN++;

	    setAttributeValue(oldLicence, AttributeGroup.Licenta_App.name(), AttributeKey.sequence.name(), String.valueOf(nextSN));

	    try {
		String newLicDate = LicenseRequests.getAttributeValue(oldLicence, AttributeGroup.Licenta_App.name(), AttributeKey.data_expirare.name());
		Date date = Dialogs.addDays(dateFormat.parse(newLicDate), request.getCounter());

		setAttributeValue(oldLicence, AttributeGroup.Licenta_App.name(), AttributeKey.data_expirare.name(),
			dateFormat.format(date));

		sent = sendRequest(oldLicence, eventGui, requestResellerInfo, sendType, oldLicence.getPcName(), savePath, fileSave);
	    } catch (ParseException e) {
		AppLogger.logException(LicenseRequests.class.getName(), e);
		errMsg.add( "data expirare incorecta");
		return false;
	    }
	    break;
	}
	default:
	    break;
	}

	return sent;
    }
    
    private static void updateLicenseAttributes(LicenseData newLicence, int daysToAdd, String licType, int serialNumber) {
	Date date = new Date();
	date = Dialogs.addDays(date, daysToAdd);

	LicenseRequests.setAttributeValue(newLicence, AttributeGroup.Licenta_App.name(), AttributeKey.data_expirare.name(),
		dateFormat.format(date));
	LicenseRequests.setAttributeValue(newLicence, AttributeGroup.Licenta_App.name(), AttributeKey.sequence.name(), String.valueOf(serialNumber));
	LicenseRequests.setAttributeValue(newLicence, AttributeGroup.Licenta_App.name(), AttributeKey.tip_aplicatie.name(), licType);
	
    }

    public static LicenseData parseLicense(String licenseString) {
	LicenseData license = null;
	try{
	    license = new GsonBuilder().setPrettyPrinting().create().fromJson(licenseString, LicenseData.class);
	} catch (JsonSyntaxException e) {
	    e.printStackTrace();
	}
	return license;
    }

    public static String readFileAsString(File path) {
	StringBuilder fileContents = new StringBuilder();
	Scanner scanner = null;
	try {
	    scanner = new Scanner(path);
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	if(scanner!=null) {
	    String lineSeparator = "\n";
	    try {
		fileContents = new StringBuilder((int)path.length());
		while ( scanner.hasNextLine() ){
		    fileContents.append(scanner.nextLine() + lineSeparator);
		}
	    }
	    finally{
		scanner.close();
	    }
	    return fileContents.toString();
	} else {
	    return null;
	}
    }
    
    public static String getCui(LicenseData license) {

	return license.getCommonAttr().get(CommonAttribute.cui.name());
    }
    
    public static String getAttributeValue(LicenseData license, String group, String attribute) {
	String result = null;
	
	if(license == null || license.getAttributes() == null || license.getAttributes().isEmpty()) {
	    return null;
	}
	
	Map<String, List<Map<String, String>>> map = license.getAttributes();
	if(map.isEmpty()) {
	    return null;
	}
	List<Map<String, String>> list = map.get(group);

	if (isListEmpty(list)) {
	    return null;
	}
	Map<String, String> sectionMap = list.get(0);
	if (isMapEmpty(sectionMap)) {
	    return null;
	}
	String val = sectionMap.get(attribute);
	if (isNotBlank(val)) {
	    result = val;
	}
	
	return result;
    }
    
    private static boolean setAttributeValue(LicenseData license, String group, String attribute, String value) {
	if(license == null || license.getAttributes() == null || license.getAttributes().isEmpty()) {
	    return false;
	}
	Map<String, List<Map<String, String>>> map = license.getAttributes();
	if(map.isEmpty()) {
	    return false;
	}
	List<Map<String, String>> list = map.get(group);

	if (list == null || list.isEmpty()) {
	    return false;
	}
	Map<String, String> sectionMap = list.get(0);
	if (sectionMap == null || sectionMap.isEmpty()) {
	    return false;
	}
	sectionMap.put(attribute, value);

	return true;
    }

    
    private static boolean isListEmpty(List<Map<String, String>> list) {
	if (list == null || list.isEmpty()) {
	    return true;
	}
	return false;
    }

    private static boolean isMapEmpty(Map<String, String> map) {
	if (map == null || map.isEmpty()) {
	    return true;
	}
	return false;
    }

    public static boolean isNotBlank(String val) {
	return !(val == null || val.trim().equals(""));
    }
    
    public static boolean isValidNumber(String val) {
	if (isNotBlank(val)) {
	    try {
		parseInteger(val);
		return true;
	    } catch (NumberFormatException e) {
		
	    }
	}
	return false;
    }
    
    private static Integer parseInteger(String val) {
	Integer result = null;
	try {
	    result = integerFormat.parse(val).intValue();
	} catch (ParseException e) {
	    throw new NumberFormatException(e.getMessage());
	}
	return result;
    }
    
    
    public static boolean isBooleanString(String val) {
	if (isNotBlank(val)) {
	    if(val.equals("true") || val.equals("false") || val.equals("1") || val.equals("0")) {
		    return true;
	    }
	}
	return false;
    }
    
    public static String downloadLicense(AttributeValue requestDetails, String suffix, String folder) throws IOException {
	
	String fName = folder + File.separator + "license_" + requestDetails.timestamp + "_" + suffix + ".json";
	File downloadDestination = new File(fName);
	if(!getInstance().loginToMemshare()){
	    throw new IOException(
		"\"Nu ma pot conecta la Memshare pentru a descarca licenta ! Verificati conexiunea la Internet sau contactati adminul. Apoi reporniti programul \"");
	}else {
	    boolean downloadResult=false;
	    downloadResult = getInstance().downloadOriginalFile(requestDetails.text, requestDetails.timestamp, downloadDestination);
	    
	    if(downloadResult){
		return fName;
	    }
	    return null;
	}
    }

    public static AttributeValue readLicenseFile(File localDownloadedFile)
	    throws IOException {
	String preFile = FileUtils2.readFile(localDownloadedFile.getAbsolutePath());
	Vector<String> id_name = CommonUtils.split(preFile.trim().replace("\n", ""), '=');

	String strId = id_name.get(0);
	String name = id_name.get(1);
	Long id = Long.parseLong(strId);
	AttributeValue result = new AttributeValue();
	result.timestamp=id;
	result.text=name;
	return result;
    }
    
    public static boolean matches2(Pattern pattern, String hIdentifier) {
	Matcher matcher = pattern.matcher(hIdentifier);
	if (matcher.matches()) {
	    return true;
	}
	return false;
    }
    
    private LicenseRequests(){
	
	memshareClient = MemshareClient.getInstance();
	try {
	    settings = new Gson().fromJson(decryptFile(keyFileName), MemshareSettings.class);
	    if(settings == null) return; // no readable key file: every login is refused
	    
	    StringBuffer fieldOrder=new StringBuffer();

	    Field[] fields = MemshareSettings.class.getDeclaredFields();
	    Field[] sortedFields = CommonUtils.sortFieldsByScore(fields, MemshareSettings.getOrder());

	    String json = FieldOrderBuilder.build(settings, sortedFields,fieldOrder);    
	    System.out.println("FieldOrder : "+fieldOrder);
	    System.err.println("FieldOrder : "+fieldOrder);
	    String checksum = CommonUtils.sha1Hash(json);
	    if(!this.settings.getChecksum().equals(checksum)){
		System.err.println("Fisier "+keyFileName+" corupt !! Programul se va inchide");
		CommonUtils.exit();
	    }
	    
	} catch (JsonSyntaxException e) {
	    e.printStackTrace();
	}
    }
    
    private static LicenseRequests getInstance(){
	if(instance==null) instance=new LicenseRequests();
        return instance;
    }
    
    /**
     * Decrypts the given file with the built-in key. The first byte is the IV length,
     * the IV follows and the encrypted data starts at offset 33.
     */
    private static String decryptFile( String pathEncoded){
	try {
	    String password = "PASSWORD_PLACEHOLDER";
	    String salt = "SALT_PLACEHOLDER";
	    byte[] saltBuffer = salt.getBytes("UTF-8");
	    byte[] fileContents = FileUtils.readFileToByteArray(new File(pathEncoded));
	    int IVlength = fileContents[0];
	    byte[] ivBuf = new byte[IVlength];
	    System.arraycopy(fileContents, 1, ivBuf, 0, IVlength);
	    byte[] data = new byte[fileContents.length - 33];
	    System.arraycopy(fileContents, 33, data, 0, data.length);
	    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
	    KeySpec spec = new PBEKeySpec(password.toCharArray(), saltBuffer, 65536, 128);
	    SecretKey tmp = factory.generateSecret(spec);
	    SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    cipher.init(Cipher.DECRYPT_MODE, secret,new IvParameterSpec(ivBuf));
	    byte[] decodedBuff = cipher.doFinal(data);
	    return new String(decodedBuff,"UTF-8");
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	} catch (InvalidKeySpecException e) {
	    e.printStackTrace();
	} catch (NoSuchPaddingException e) {
	    e.printStackTrace();
	} catch (InvalidKeyException e) {
	    e.printStackTrace();
	} catch (InvalidAlgorithmParameterException e) {
	    e.printStackTrace();
	} catch (IllegalBlockSizeException e) {
	    e.printStackTrace();
	} catch (BadPaddingException e) {
	    e.printStackTrace();
	}
	return null;
    }
    
    private boolean loginToMemshare() {
	boolean ok=false;
	if(settings == null) return false;
	try {
	    ok = memshareClient.loginAndConnect( settings.getUrl(), settings.getUser(), settings.getPassword(), settings.getAccount(), true);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return ok;
    }
    
    private Long createRootNode(ResellerInfo resellerInfo){

	final String rootTitle = resellerInfo.getRootEntityLicensingNode();

	// add the root node to memshare
	Long rootId = addNode(null, rootTitle);
	if(rootId==null) return null;

	return rootId;
    }

    private boolean addTags(Long nodeId, Map<String, List<String>> tags){
	System.out.println(logTag+"Adding tags to node : parent_id : "+nodeId+" ; tags : "+tags);
	if(!ensureConnected()){
	    return false;
	}
	Boolean ok=false;
	ok = memshareClient.saveMemshareTags(nodeId, tags, true, true);
	if(ok==null || !ok){
	    System.err.println(logTag+"Tags: '"+tags+"' were not added to node with id:"+nodeId);
	    return false;
	}
	return true;
    }

    private boolean addFile(Long nodeId, File file, String customName){
	System.out.println(logTag+"Adding file to node with id : "+nodeId);
	if(!ensureConnected()){
	    return false;
	}
	Boolean ok=false;
	try {
	    ok = memshareClient.saveMemshareFile(nodeId, file,MemshareClient.buildFileTransferListener(), true, customName);
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	if(ok==null || !ok){
	    System.err.println(logTag+"File: '"+file.getName()+"' was not added to node with id:"+nodeId);
	    return false;
	}
	return true;
    }

    /**
     * Create/update microsheets.
     */
    private boolean addMicrosheets(Long nodeId, Map<String, List<Map<String, String>>> microsheetValues){
	if(!ensureConnected()){
	    System.err.println(logTag+"Adding microsheets for node with id: "+nodeId+" failed.");
	    return false;
	}
	Boolean ok=false;
	ok = memshareClient.saveMemshareMicrosheetValuesAsString(nodeId, microsheetValues, true, true);
	if(ok==null || !ok){
	    System.err.println(logTag+"Microsheets were not added to node with id:"+nodeId);
	    return false;
	}
	System.out.println(logTag+"Microsheet added to node with id= " + nodeId+"\n"+microsheetValues);
	return true;
    }

    private boolean ensureConnected(){
	boolean ok = false;
	if(memshareClient==null || !memshareClient.connected()) {
	    for(int i=0;i<10;i++){
		ok = this.loginToMemshare();
		if(ok){
		    break;
		}
	    }
	} else{
	    ok=true;
	}
	if(!ok){
	    System.err.print(logTag+"Can't connect to Memshare!");
	}
	return ok;
    }

    /**
     * Add node under an existing parent node
     */
    private Long addNode(Long parentId, String title){
	System.out.println(logTag+"Adding node : parent_id : "+parentId+" ; node_title : "+title);
	if(!ensureConnected()){
	    System.err.println(logTag+"Node "+title+" was not added!");
	    return null;
	}
	return memshareClient.saveMemshareNode(parentId,title,true);
    }

    /**
     * Copies the "original" file of the matching child node on the disk
     * @return true if file is found. It does not certify the download to be correct
     */
    private boolean downloadOriginalFile(String childNodeName, Long parentId, File destFile){

	// get child node with given name
	Long foundNodeId=null;
	if(!ensureConnected()) return false;
	NodeFilter filter=new NodeFilter();
	Map<String, List<String>> excludeTags=new HashMap<>();
	excludeTags.put("Finished", new ArrayList<String>());
	excludeTags.put("license", new ArrayList<String>());
	filter.setExcludeTags(excludeTags);
	
	Map<String, List<String>> includedTags = new HashMap<>();
	List<String> list = new ArrayList<>();
	includedTags.put("hdd", list);
	
	List<MemshareNode> memshareNodeList= memshareClient.getChildrenNodes(parentId,filter);

	if(memshareNodeList==null || memshareNodeList.isEmpty()){
	    System.err.println(logTag+"No file received for the node with id :"+parentId);
	    return false;
	}
	for(MemshareNode node : memshareNodeList){
	    if(node.getTitle().contains(childNodeName)) {
		foundNodeId=node.getId();
		break;
	    }
	}
	if(foundNodeId==null) {
	    System.err.println(logTag+": Could not find a license file!");
	    return false;
	}
	
	// get file of the found node whose name contains "original"
	if(!ensureConnected()) return false;
	List<MemshareFile> memshareFileList= memshareClient.getMemshareFiles(foundNodeId);
	  MemshareFile memshareFile=null;
	  for(MemshareFile memshareFile0 : memshareFileList){
	      if(memshareFile0.getName().contains("original")) {
		  memshareFile=memshareFile0;
	      }
	  }
	  
	  if(memshareFile==null) return false;
	  
	// download the file
	  if(!ensureConnected()) return false;
	try {
	    memshareClient.downloadMemshareFile(memshareFile, destFile,MemshareClient.buildFileTransferListener());

	    Map<String, List<String>> tags= Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());
	    tags.put("Finished", new ArrayList<String>());
	    // mark the request node as finished
	    memshareClient.saveMemshareTags(foundNodeId, tags, true, true);
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return false;
    }

    /**
     * Creates the partner / client / database node tree in Memshare and adds the request node under the database node.
     * @return the database node id, or -1 on failure
     */
    private long createLicenseRequest(LicenseData newLicense, ResellerInfo resellerInfo, LicenseOperation operationType, File request) {
	if(!loginToMemshare()) {
	    System.err.println("Nu ma pot conecta la Memshare! Verificati conexiunea la Internet sau contactati adminul. ");
	    return -1;
	}

	Long lastServisantParentNodeId=null;
	Long servisantNodeId=null;
	boolean toAdd=true;
	Map<String, String> otherData = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	String cui = newLicense.getBdID();
	final String newSufix = (String) newLicense.getCommonAttr().get(CommonAttribute.cui.name());
	if(StringUtils.isNotBlank(newSufix)){
	    if(!StringUtils.isNotBlank(cui) || cui.equals("-")) cui=newSufix;
	}
	
	String servisant = newLicense.getClientName();

	/*
	 * Tree structure
	 */
	final Long rootId = createRootNode(resellerInfo);
	otherData.put(DbColumn.licensingRootNodeId.getColumn(), rootId.toString());
	toAdd= true;
	final String resellerLicensingNode = resellerInfo.getResellerLicensingNode();
	Long distribuitorParentNodeId = addNode(rootId,resellerLicensingNode);
	lastServisantParentNodeId=distribuitorParentNodeId;
	if(lastServisantParentNodeId==null){
	    toAdd=false;
	}else {
	    Map<String, List<String>> tags = new HashMap<>();
	    tags = new HashMap<>();
	    tags.put("partner", new ArrayList<String>());
	    if(!addTags(lastServisantParentNodeId, tags)){
	        System.err.println(logTag+" Tag :partner was not added.");
	    }
	    otherData.put(DbColumn.partnerName.getColumn(), resellerLicensingNode);
	    otherData.put(DbColumn.partnerNodeId.getColumn(), distribuitorParentNodeId.toString());
	}
	if(toAdd){		
	    lastServisantParentNodeId = addNode(lastServisantParentNodeId,servisant);
	    if(lastServisantParentNodeId==null){
		toAdd=false;
	    }else {
		servisantNodeId=lastServisantParentNodeId;
		otherData.put(DbColumn.servisantNodeId.getColumn(), lastServisantParentNodeId.toString());
		otherData.put(DbColumn.servisant.getColumn(), servisant);
		Map<String, List<String>> tags = new HashMap<>();
		tags = new HashMap<>();
		tags.put("client", new ArrayList<String>());
		if(!addTags(lastServisantParentNodeId, tags)){
		    System.err.println(logTag+" Tag :client was not added.");
		}
	    }
	}
	if(toAdd){
	    lastServisantParentNodeId = addNode(lastServisantParentNodeId,cui);
	    if(lastServisantParentNodeId==null){
		toAdd=false;
	    }else {
		Map<String, List<String>> tags = new HashMap<>();
		tags = new HashMap<>();
		tags.put("bd", new ArrayList<String>());
		if(!addTags(lastServisantParentNodeId, tags)){
		    System.err.println(logTag+" Tag :bd was not added.");
		}
		otherData.put(DbColumn.dbnodeId.getColumn(), lastServisantParentNodeId.toString());
		otherData.put(DbColumn.cui.getColumn(), cui);

	    }
	}
	if(toAdd){
	    // the "Cereri" node sits under the client node
	    Long cereriNodeId = addNode(servisantNodeId,"Cereri");
	    if(cereriNodeId==null){
		toAdd=false;
		lastServisantParentNodeId=null;
	    }else {
		    Map<String, List<String>> tags = new HashMap<>();
		    tags = new HashMap<>();
		    tags.put("requests", new ArrayList<String>());
		    if(!addTags(cereriNodeId, tags)){
			System.err.println(logTag+" Tag :requests was not added.");
		    }
	    }
	}


	if(lastServisantParentNodeId==null || lastServisantParentNodeId==-1){
	    System.err.println(logTag+"Something went wrong and the upper tree was not created in Memshare!");
	    return -1;
	}
 	Map<String, List<Map<String, String>>> microsheetValues= new HashMap<>();

 	ArrayList<Map<String, String>> commonAttributesList=new ArrayList<>();
	commonAttributesList.add(newLicense.getCommonAttr());
	microsheetValues.put(AttributeGroup.Licenta_Attr_Comune.name(), commonAttributesList);
	
	addMicrosheets(lastServisantParentNodeId,microsheetValues);

	int isTrial = (operationType==LicenseOperation.trial || operationType==LicenseOperation.trialBG) ? 1 : 0;
	// trial requests are tagged as trial and never highlighted
	int trialTag;
	if(isTrial!=0){
	    newLicense.getPcName();
	    trialTag=1;
	}else{
	    trialTag=0;
	}

	final String requestTitle = String.format("%s - %s", newLicense.getPcName(), "REQUEST - "+operationType.name());
	Long hddNodeId = addNode(lastServisantParentNodeId,requestTitle);
	if(hddNodeId==null || hddNodeId==-1){
	    System.err.println(logTag+"Something went wrong and the license node was not added in Memshare!");
	    return -1;
	}
	Map<String, List<String>> tags = new HashMap<>();
	tags = new HashMap<>();
	tags.put("hdd", new ArrayList<String>());
	List<String> tagList=new ArrayList<>();
	switch (operationType) {
		case newLicense:
			tagList.add("new");
			break;
		case modify:
			tagList.add("modify");  
			break;
		case trial:
		case trialBG:
			tagList.add(trialTag!=0 ? "trial" : "new");
			break;
		case migrate:
			tagList.add("migrate");
			break;
		case extend:
		case extendBackground:
			tagList.add("extend");
			break;
		case newLicenseAfterTrialBackgroud:
			tagList.add("new");
			break;
		default:
			break;
	}
	
		
	tags.put("license", tagList);
	if(isTrial!=0 && trialTag==0){
	    tags.put("highlight", new ArrayList<String>());
	}
	
	if(!addMicrosheets(hddNodeId, newLicense.getAttributes())){
	    System.err.println(logTag+"Something went wrong while sending the microsheets!");
	}

	switch (operationType) {
		case extend:
		case extendBackground:
		case modify:
			// the existing license goes along with the request
			addFile(hddNodeId, request, "original.json");
			break;
		default:
			break;
	}
	    if(!addTags(hddNodeId, tags)){
		System.err.println(logTag+"Something went wrong while sending the tags!");
	    }

	    // request history on the root node
	    Long memshareRooNodetId = createRootNode(resellerInfo);
	    String productName = getAttributeValue(newLicense, AttributeGroup.Licenta_App.name(), AttributeKey.tip_aplicatie.name());
	    String hdd=getAttributeValue(newLicense, AttributeGroup.Licenta_App.name(), AttributeKey.hdd_id.name());
	    Map<String, List<Map<String, String>>> licenseTests = new HashMap<>();
	    List<Map<String, String>> maps= new ArrayList<>();
	    LicenseRequestState type=LicenseRequestState.TRIAL_REQUESTED;
    	switch (operationType) {
		case extend:
		case extendBackground:
			type=LicenseRequestState.EXTEND_REQUESTED;
			break;
		case newLicense:
		case newLicenseAfterTrialBackgroud:
			type=LicenseRequestState.NEW_REQUESTED;
			break;
		case trial:
		case trialBG:
			type=LicenseRequestState.TRIAL_REQUESTED;
			break;
		default:
			break;
		}
	    otherData.put(DbColumn.hddnodeId.getColumn(),hddNodeId.toString());
	    otherData.put(DbColumn.hdd.getColumn(),hdd);
	    otherData.put(DbColumn.tipOperatie.getColumn(),type.name());
	    otherData.put(DbColumn.tipSoft.getColumn(),productName);
	    otherData.put(DbColumn.datetimeoperatie.getColumn(), dateTimeFormat.format(new Date()));
	    try {
		String expiryDate = getAttributeValue(newLicense, AttributeGroup.Licenta_App.name(), AttributeKey.data_expirare.name());
		Date expDate = dateFormat.parse(expiryDate);
		otherData.put(DbColumn.dataexpirare.getColumn(),dateTimeFormat.format(expDate));
	    } catch (ParseException e1) {
		e1.printStackTrace();
	    }
	    
	    maps.add(otherData);
	    licenseTests.put("licentiere_dever_coduri_history", maps);

	    MemshareClient.getInstance().saveMemshareMicrosheetValuesAsString(memshareRooNodetId, licenseTests, false, true);

	return lastServisantParentNodeId;
    }

    /**
     * Reads the content of the given URL as text.
     */
    private static String fetchUrlContent(String url){
	String result="";
	try {
	    URL weatherURL = new URL(url);
	    Scanner scanner = new Scanner(weatherURL.openStream());
	    String newLine = "\n";
	    try{
		while (scanner.hasNextLine()) {    
		    result+=scanner.nextLine();
		    result+=newLine;
		} 
	    }finally{
		scanner.close(); 
	    }
	} catch (IOException e) {
	    System.err.println(logTag+e.getMessage());
	}
	return result;
    }

    /**
     * Reads "name=description" lines from the URL. Lines starting with '#' are skipped,
     * a "--" prefix marks the item as active.
     */
    public static Vector<NamedItem> parseLinesFromUrl(String fromUrl){
	if(fromUrl==null)return new Vector<>();
	String fileContents=fetchUrlContent(fromUrl);
	if(!isNotBlank(fileContents)){
	    System.err.println(logTag+"Empty file returned from from : "+fromUrl);
	    return new Vector<>();
	}
	String lines[]= fileContents.split("\\r?\\n");
	if(lines.length<=0){
	    System.err.println(logTag+"Error parsing file from : "+fromUrl);
	    return new Vector<>();
	}
	Vector<NamedItem> items=new Vector<>();
	String line;
	for(int i=0;i<lines.length;i++){
	    line=lines[i];
	    if(line==null) continue;
	    if(line.trim().length()<=0 ) continue;
	    line=line.trim();
	    if(line.startsWith("#")) continue;
	    NamedItem item = new NamedItem();
	    if(line.startsWith("--")) {
		item.active = true;
		line = line.substring(2, line.length());
	    }		    
		
	    int index = line.indexOf("=");
	    String name=line;
	    String description="";
	    if(index>0){
		description=line.substring(index+1);
		name=line.substring(0,index);
	    }
	    item.name=name;
	    item.description=description;
	    items.add(item);
	}
	return items;
    }

    private static boolean sendRequest(LicenseData newLicence, WarningNotifier eventGui, ResellerInfo resellerInfo,
	    LicenseOperation operationType, String requestCode, File request, boolean openShop) {
	long nodeId = getInstance().createLicenseRequest(newLicence, resellerInfo, operationType, request);
	if(nodeId > 0) {
	    try {
		String fileName;
		switch (operationType) {
		case trial:
		    fileName = "licenserequest_fiscalwire_trial.txt";
		    break;
		default:
		    fileName = "licenserequest_fiscalwire_paid.txt";
		    break;
		}
		// pending request stored as id=code, read back by readLicenseFile
		FileUtils2.writeFile(fileName, nodeId + "=" + requestCode);
		AppLogger.logInfo("EcrMainGui", "LicenseRequest node id : " + nodeId + " type " + operationType.name());
	    } catch (IOException e) {
		AppLogger.logException(eventGui, e);
	    }
	} else {
	    eventGui.gui.logMessage(MessageKind.REQUEST_FAILED, MessageKind.ERROR);
	}
	if(nodeId > 0) {
	    eventGui.showWarning("Cerere inregistrata cu succes ( id=" + nodeId
		    + " ) . Voi incerca descarcarea automata a licentei, dar notati numarul cererii oricum !");
	    Map<String, String> appValues = newLicence.getAttributes().get(AttributeGroup.Licenta_App.name()).get(0);
	    String tipApp = appValues.get(AttributeKey.tip_aplicatie.name());
	    String hdd = appValues.get(AttributeKey.hdd_id.name());
	    if(openShop) {
		// entries look like "appType=url" or "*=url"
		for(String entry : (Vector<String>) CommonUtils.split(resellerInfo.getOnlineOrderUrl(), ',')) {
		    Vector<String> parts = CommonUtils.splitWithReplacement(entry, '=', '\u0002');
		    if(parts.size() > 1) {
			String app = parts.get(0);
			String shopUrl = entry.substring(app.length() + 1);
			if((!app.equalsIgnoreCase("*") && !app.equalsIgnoreCase(tipApp)) || !isNotBlank(shopUrl)) {
			    continue;
			}
			String cui = newLicence.getCommonAttr().get(CommonAttribute.cui.name());
			try {
			    String link = shopUrl.replace("%%rid%%", URLEncoder.encode(nodeId + "---" + hdd, "UTF-8"))
				    .replace("%%cui%%", cui).replace("%%serie%%", hdd)
				    .replace("%%nrcerere%%", String.valueOf(nodeId));
			    String sign = computeSignature(link, "SIGN_KEY_PLACEHOLDER");
			    String shopLink = link.replace("%%sign%%", sign);
			    eventGui.showWarning("Opening shopLink : " + shopLink);
			    if(!AppWindow.openUrl(shopLink)) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(shopLink), null);
				eventGui.gui.logStatus("Deschideti browserul dvs si dati Paste / Lipire in bara de adresa si apoi Enter !",
					MessageKind.WARNING);
			    }
			} catch (UnsupportedEncodingException e) {
			    e.printStackTrace();
			}
		    }
		}
	    }
	    System.out.println("TipApp = " + tipApp);
	}
	return nodeId > 0;
    }

    /**
     * Signs the product_id, cui, serie and nrcerere query parameters of the link with the given key.
     */
    private static String computeSignature(String link, String key) {
	Map<String, String> params = new HashMap<>();
	Matcher matcher = Pattern.compile("(\\?|\\&)([^=]+)\\=([^\\&]+)").matcher(link);
	while (matcher.find()) {
	    params.put(matcher.group(2), matcher.group(3));
	}
	Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
	String signed = "%%idProduct%%%%cui%%%%serie%%%%nrcerere%%";
	while (iterator.hasNext()) {
	    Map.Entry<String, String> entry = iterator.next();
	    if (entry.getKey().equals("product_id")) {
		signed = signed.replace("%%idProduct%%", entry.getValue());
	    } else if (entry.getKey().equals("cui")) {
		signed = signed.replace("%%cui%%", entry.getValue());
	    } else if (entry.getKey().equals("serie")) {
		signed = signed.replace("%%serie%%", entry.getValue());
	    } else if (entry.getKey().equals("nrcerere")) {
		signed = signed.replace("%%nrcerere%%", entry.getValue());
	    }
	    iterator.remove();
	}
	return sha1Hex(signed + key);
    }

    private static String sha1Hex(String text) {
	try {
	    MessageDigest digest = MessageDigest.getInstance("SHA-1");
	    digest.update(text.getBytes("UTF-8"), 0, text.length());
	    byte[] hash = digest.digest();
	    StringBuffer hex = new StringBuffer(hash.length);
	    for (int i = 0; i < hash.length; i++) {
		hex.append(Integer.toHexString(0xff & hash[i]));
	    }
	    return hex.toString();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	}
	return null;
    }

    public static LicenseData buildLicense(ClientInfo formData, StringTransformer resolver) {
	LicenseData license = new LicenseData();
	license.setPcName(resolver.transform(formData.getHddId()));
	license.setBdID(formData.getBdId());
	license.setClientName(formData.getClientName());
	Map<String, String> commonAttr = new HashMap<>();
	commonAttr.put(CommonAttribute.brand.name(), formData.getBrand());
	commonAttr.put(CommonAttribute.societate.name(), formData.getCompany());
	commonAttr.put(CommonAttribute.cui.name(), formData.getCui());
	license.setCommonAttr(commonAttr);
	Map<String, String> appValues = new HashMap<>();
	appValues.put(AttributeKey.hdd_id.name(), formData.getHddId());
	appValues.put(AttributeKey.sequence.name(), "" + (formData.getSequence() + 1));
	appValues.put(AttributeKey.data_expirare.name(), dateFormat.format(formData.getExpiryDate()));
	String mainVersion = formData.getMainVersion();
	appValues.put(AttributeKey.main_version.name(), mainVersion);
	appValues.put(AttributeKey.name.name(), resolver.transform(formData.getHddId()));
	appValues.put(AttributeKey.tip_aplicatie.name(), formData.getAppType());
	Map<String, List<Map<String, String>>> attributes = new HashMap<>();
	List<Map<String, String>> appList = new ArrayList<>();
	appList.add(appValues);
	attributes.put(AttributeGroup.Licenta_App.name(), appList);
	List<Map<String, String>> moduleList = new ArrayList<>();
	for (String module : formData.getModules()) {
	    Map<String, String> moduleValues = new HashMap<>();
	    moduleValues.put(ModuleAttribute.nume.name(), module);
	    moduleValues.put(ModuleAttribute.exclude.name(), "false");
	    moduleList.add(moduleValues);
	}
	attributes.put(AttributeGroup.Licenta_Module.name(), moduleList);
	List<Map<String, String>> contactList = new ArrayList<>();
	Map<String, String> email = new HashMap<>();
	email.put(ContactAttribute.tip.name(), ContactType.Email.name());
	email.put(ContactAttribute.valoare.name(), formData.getEmail());
	contactList.add(email);
	Map<String, String> phone = new HashMap<>();
	phone.put(ContactAttribute.tip.name(), ContactType.Tel.name());
	phone.put(ContactAttribute.valoare.name(), formData.getPhone());
	contactList.add(phone);
	attributes.put(AttributeGroup.DateContact.name(), contactList);
	license.setAttributes(attributes);
	return license;
    }

}
