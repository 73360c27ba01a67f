package app.welneno;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The account's folder names in IMAP list order, handed from VariableBox to folderList.
 */
public class SerializableFolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<String> folNames = new ArrayList<String>();

	public void addFolName(String name) {
		folNames.add(name);
	}

	public ArrayList<String> getFolNames() {
		return folNames;
	}
}
