package unnamed;

import java.util.Properties;

public interface PropertyStore {


	public abstract void saveProperties(String key, Properties props);

	public abstract void setValue(String key, String value);

	public abstract void setDefault(String key, String value);

	public abstract void setOverride(String key, String value);

	public abstract void remove(String key);

	public abstract boolean contains(String key);

	public abstract boolean isValid();

	public abstract boolean isReady();


}
