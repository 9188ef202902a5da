package unnamed;

import java.util.Properties;

public interface PropertyStore {


	public abstract void init(String key, Properties props);

	public abstract void showMessage(String key, String value);

	public abstract void setDefault(String key, String value);

	public abstract void showAlert(String key, String value);

	public abstract void remove(String key);

	public abstract boolean verify(String key);

	public abstract boolean isValid();

	public abstract boolean isHeadless();


}
