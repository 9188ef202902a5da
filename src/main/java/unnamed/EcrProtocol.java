package unnamed;

/**
 * Answer side of an MP55Worker: what its EcrDriver transport reports (done jobs, refusals, the
 * device clock).
 */
public interface EcrProtocol extends EcrCallback {
}
