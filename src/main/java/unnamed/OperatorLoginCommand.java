package unnamed;

public final class OperatorLoginCommand extends Command2 {

    private int operatorCode;
    private String operatorPassword;
    private String clientTaxNumber;
    private String airportId;

    private Integer nrPointOfSale;
    private boolean printInvoice;

    public OperatorLoginCommand(int operatorCode, String operatorPassword, Integer nrPointOfSale, boolean printInvoice, String clientTaxNumber, String airportId) {
        CMD = 0x30;
        this.operatorCode = operatorCode;
        this.operatorPassword = operatorPassword;
        this.nrPointOfSale = nrPointOfSale;
        this.printInvoice = printInvoice;
        this.clientTaxNumber = clientTaxNumber;
        this.airportId = airportId;
    }

    @Override
    public final byte[] buildData() {
        String s = "";
        s += String.valueOf(operatorCode);
        s += '\t';

        s += operatorPassword;
        s += '\t'; // end parola

        s += nrPointOfSale + "";
        s += '\t'; // end point of sale

        if (printInvoice) {
            s += 'I';
        }

        s += '\t';

        // When StringUtils.isNotEmpty rejects the tax number, only the tab is written, so the
        // field stays empty.
        if (StringUtils.isNotEmpty(clientTaxNumber)) {
            s += clientTaxNumber;
        }

        s += '\t';

        return s.getBytes();
    }
}
