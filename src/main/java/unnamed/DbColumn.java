/*
 * Maps each constant to the column name string returned by getColumn; several strings differ from
 * the constant name, such as hddnodeId giving idhddnode and cerereNodeId giving idcerere.
 */
package unnamed;

public enum DbColumn {
    licensingRootNodeId("licensingroot"), partnerName(
	    "partener"), partnerNodeId("partenernodeid"), servisant(
		    "servisant"), servisantNodeId(
			    "servisantnodeid"), dbnodeId("dbnodeidbun"), cui(
				    "cui"), hddnodeId("idhddnode"), hdd(
					    "hdd"), tipOperatie("tipoperatielabel"), tipSoft(
						    "tipsoft"), datetimeoperatie(
							    "datetimeoperatie"), dataexpirare(
								    "dataexpirare"), cerereNodeId(
									    "idcerere");

    private String column;

    private DbColumn(final String column) {
	this.column = column;
    }

    public final String getColumn() {
	return column;
    }

}
