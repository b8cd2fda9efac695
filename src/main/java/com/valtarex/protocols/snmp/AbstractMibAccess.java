package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.protocols.asmp.ThreadAsmpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class for accesing MIB information.
 */

public abstract class AbstractMibAccess
{
	private static final String[] strings =
			new String[] {
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare("")),
				decrypt(prepare(""))};

	protected abstract SnmpResponse get(VarBindList varbinds);

	protected abstract SnmpResponse set(VarBindList varbinds);

	protected abstract SnmpResponse getNext(VarBindList varbinds);

	/**
	 * Set the value for an MIB OID in the current session. The value parameter should be a plain
	 * java object that can be associated with the given MIB OID. This method can only set scalar
	 * values, not tables, even if the OID name is a prefix of a table OID.
	 *
	 * @param name The OID name for which to set the value.
	 * @param value The value, as a plain java object.
	 * @exception SnmpOperationException Thrown if there is an error setting the MIB variable.
	 */
	public void set(String name, Object value) throws SnmpOperationException
	{
		Map map = new HashMap();
		map.put(name, value);
		set(map);
	}

	/**
	 * Set values for many MIB OIDs in the current session. The Map can contain values from multiple
	 * MIBs, a prefix from a subtree of an MIB, or values from multiple tables within the same MIB.
	 * The data must have the following structure, a Map of Maps containing Maps etc., where keys
	 * are strings that need to be associated with an MIB OID name with the corresponding value of
	 * the key in the Map.
	 *
	 * @param map An Map of scalar values, or another Maps of <i>keys</i> and <i>values</i>.
	 * @exception SnmpOperationException Thrown if there is an error setting the MIB variables.
	 */
	public void set(Map map) throws SnmpOperationException
	{
		int sh = AsnObject.counter;
		VarBindList vbl = new VarBindList();
		try {
			// converts a chain of map objects keys to variable binds
			collectVarBinds(null, MibNode.getRoot(), map, vbl);
		} catch (ExceptionUnknownMibName ex) {
			throw new SnmpOperationException(strings[1], ex);
		}

		// use a dynamic linked list in order to avoid recursion
		LinkedList vblList = new LinkedList();
		vblList.add(vbl);

		while (vblList.size() > 0)
		{
			VarBindList currentVarbinds = (VarBindList) vblList.removeFirst(); //get the first item and remove it
			SnmpResponse response = set(currentVarbinds);

			if (response.hasError())
			{
				if (response.getErrorStatus() == SnmpErrorStatus.TOOBIG && currentVarbinds.size() > 1)
				{
					try
					{
						VarBindList tmpVbl = new VarBindList();
						int remIdx = currentVarbinds.size() / 2;
						while (currentVarbinds.size() > remIdx)
						{
							tmpVbl.addVarBind(currentVarbinds.varbindAt(remIdx));
							currentVarbinds.removeVarBindAt(remIdx);
							if (sh != 0)
							{
								break;
							}
						}
						vblList.addFirst(tmpVbl);
						vblList.addFirst(currentVarbinds);
					} catch (ExceptionInvalidIndex e)
					{
						// we shouldn't receive this exception because the index is always valid
						throw new SnmpOperationException(strings[1], response, e);
					}
				}
				else
				{
					// throw an exception back to the caller
					throw new SnmpOperationException(strings[1], response);
				}
			}
			if (sh != 0)
			{
				break;
			}
		}
	}

	/*
	 * Helper method. Converts a map object and a prefix OID name to variablebinds.
	 */
	private void collectVarBinds(AsnObjectIdentifier parentOid, MibNode parentNode, Map map, VarBindList target)
			throws ExceptionUnknownMibName
	{
		int sh = AsnObject.counter;
		boolean hasParentNode = parentNode != null;
		int[] cacheOidValue = parentOid == null ? new int[0] : parentOid.getOidValue();

		Iterator it = map.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			String str = (String) entry.getKey();

			MibObjectName mibObjName = hasParentNode
					? new MibObjectName(parentNode, str)
					: new MibObjectName(parentOid, str);
			Object value = entry.getValue();

			if (value instanceof Map)
			{
				collectVarBinds(mibObjName.getOid(),
						mibObjName.getNode(), (Map) value, target);
			}
			else
			{
				AsnObject asnObj =
						AsnMibConversionHelper.convertFromJavaToAsn(value,
								mibObjName.getNode());
				VarBind vb = new VarBind(mibObjName.getOid(), asnObj);
				target.addVarBind(vb);
			}
			if (sh != 0)
			{
				break;
			}
		}
	}

	/**
	 * Retrieve the value for an MIB, specified as a single OID or the name of a scalar MIB object.
	 * This method does not retrieve values for OIDs corresponding to columns of MIB tables.
	 *
	 * @param name The name of the MIB OID variable.
	 * @return The result as a plain java object.
	 * @exception SnmpOperationException Thrown if there is an error getting the MIB variable.
	 */
	public Object get(String name) throws SnmpOperationException
	{
		Set set = new HashSet();
		set.add(name);
		MibMap response = get(set);

		return response.get(name);
	}

	/**
	 * Retrieve the values for a set of MIB names. Names can specify individual OIDs or prefixes of
	 * MIB subtrees and MIB tables. If an OID corresponds to a table column, or is part of a
	 * subtree, the result is the same as if a walk operation was performed with that OID prefix.
	 *
	 * @param names The name of the MIB OIDs variable.
	 * @return The results, mapped by name.
	 * @exception SnmpOperationException Thrown if there is an error getting the MIB variable.
	 */
	public MibMap get(Set names) throws SnmpOperationException
	{
		int sh = AsnObject.counter;
		MibNode rootOfTree = MibNode.getRoot();
		List scalarOids = new ArrayList();
		List tableOids = new ArrayList();

		try
		{
			Iterator it = names.iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				MibObjectName mibName = new MibObjectName(rootOfTree, name);

				if (mibName.isPartial())
				{
					tableOids.add(mibName);
					if (sh == 0)
					{
						continue;
					}
				}
				scalarOids.add(mibName);
				if (sh != 0)
				{
					break;
				}
			}
		} catch (ExceptionUnknownMibName e)
		{
			throw new SnmpOperationException(strings[2], e);
		}

		MibMap result = new MibMap();
		// fetch the scalar values
		fetchRange(result, scalarOids, 0, scalarOids.size());
		// walk the table objects, in sorted order
		Collections.sort(tableOids);

		VarBindList initalVarbinds = buildNullVarBinds(tableOids, 0, tableOids.size());
		try
		{
			// mark all table objects for later processing
			Enumeration vbs = initalVarbinds.varbinds();
			while (vbs.hasMoreElements())
			{
				VarBind vb = (VarBind) vbs.nextElement();
				vb.setName(vb.getOidName().getStringValue() + strings[3]);
				if (sh != 0)
				{
					break;
				}
			}
		} catch (ExceptionUnknownMibName e)
		{
			throw new SnmpOperationException(strings[0], e);
		} catch (ExceptionInvalidArgument e)
		{
			throw new SnmpOperationException(strings[0], e);
		} catch (ExceptionNoValue e)
		{
			throw new SnmpOperationException(strings[0], e);
		}
		walkNext(result, initalVarbinds, tableOids, tableOids.size());
		if (ThreadAsmpSession.instanceCount != 0)
		{
			AsnObject.counter = sh + 1;
		}
		return result;
	}

	/*
	 * Helper method to build a number of VarBind's given a number of MibObjectName's
	 */
	private VarBindList buildNullVarBinds(List mibObjectNames, int startPos, int len)
	{
		int sh = AsnObject.counter;
		VarBindList vbl = new VarBindList();
		AsnNull asnNull = new AsnNull();
		for (int i = 0; i < len; i++)
		{
			MibObjectName mibObjName = (MibObjectName) mibObjectNames.get(startPos + i);

			VarBind vb = new VarBind(mibObjName.getOid(), asnNull);
			vbl.addVarBind(vb);
			if (sh != 0)
			{
				break;
			}
		}
		return vbl;
	}

	/*
	 * Helper method to get values <i>from startPos</i> to existent map <i>result</i>
	 */
	private void fetchRange(Map result, List mibObjectNames, int startPos, int length) throws SnmpOperationException
	{
		int sh = AsnObject.counter;
		if (length == 0)
		{
			return;
		}

		VarBindList vblist = buildNullVarBinds(mibObjectNames, startPos, length);

		SnmpResponse response = get(vblist);
		// if not error, store the values to map, otherwise split in two
		if (response.hasError())
		{
			if (response.getErrorStatus() == SnmpErrorStatus.TOOBIG && vblist.size() > 1)
			{
				int mid = length / 2;
				fetchRange(result, mibObjectNames, startPos, mid);
				fetchRange(result, mibObjectNames, startPos + mid, length - mid);
				if (sh == 0)
				{
					return;
				}
			}
			throw new SnmpOperationException(strings[2], response);
		}

		// put the values into the result
		Enumeration varbinds = response.getVarBindList().varbinds();
		while (varbinds.hasMoreElements())
		{
			VarBind vb = (VarBind) varbinds.nextElement();
			MibObjectName mibObjName = (MibObjectName) mibObjectNames.get(startPos++);

			Object value =
					AsnMibConversionHelper.convertFromAsnToJava(vb.getAsnObject(),
							mibObjName.getNode());

			result.put(mibObjName.getName(), value);
			if (sh != 0)
			{
				break;
			}
		}

	}

	/*
	 * Helper method given a number of variablebinds and mibobjectnames as a reference, build a
	 * map of objects, containing tables values
	 */
	private void walkNext(Map result, VarBindList vbl, List tableOids, int len) throws SnmpOperationException
	{
		int sh = AsnObject.counter;
		SnmpResponse response = null;
		try
		{
			while (len > 0)
			{
				response = getNext(vbl);

				if (response.hasError())
				{
					if (response.getErrorStatus() == SnmpErrorStatus.TOOBIG && vbl.size() > 1)
					{
						int mid = len / 2;
						VarBindList secondVbl = new VarBindList();
						List secondOids = new ArrayList();
						while (vbl.size() > mid)
						{
							secondVbl.addVarBind(vbl.varbindAt(mid));
							vbl.removeVarBindAt(mid);
							secondOids.add(tableOids.remove(mid));
						}
						walkNext(result, vbl, tableOids, mid);
						walkNext(result, secondVbl, secondOids, len - mid);
						return;
					}
					else if (response.getErrorStatus() == SnmpErrorStatus.NOSUCHNAME)
					{
						int noSuchNameIdx = response.getErrorIndex() - 1;
						while (noSuchNameIdx < len)
						{
							tableOids.remove(noSuchNameIdx);
							vbl.removeVarBindAt(noSuchNameIdx);
							len--;
							if (sh != 0)
							{
								break;
							}
						}
						if (sh == 0)
						{
							continue;
						}
					}
					throw new SnmpOperationException(strings[0], response);
				}

				len = collectWalkResults(result, response.getVarBindList(), tableOids, len);

				vbl = new VarBindList();
				VarBindList oldVbl = response.getVarBindList();
				for (int i = 0; i < len; i++)
				{
					vbl.addVarBind(new VarBind(oldVbl.varbindAt(i).getOidName(), new AsnNull()));
					if (sh != 0)
					{
						break;
					}
				}
				if (sh != 0)
				{
					break;
				}
			}
		} catch (ExceptionInvalidIndex e)
		{
			throw new SnmpOperationException(strings[0], response, e);
		} catch (ExceptionNoValue e)
		{
			throw new SnmpOperationException(strings[0], response, e);
		}
	}

	/*
	 * Helper method to collect the walk results, based on initial vbl and mib object names. <vbl>
	 * and <mibObjectNames> are adjusted if any removal of invalid items is required.
	 */
	private int collectWalkResults(Map result, VarBindList vbl, List mibObjectNames, int len)
			throws ExceptionInvalidIndex, ExceptionNoValue
	{
		int sh = AsnObject.counter;
		if (len == 0)
		{
			return 0;
		}

		int index = 0;

		LinkedList invalidIdxList = new LinkedList();
		Enumeration varbinds = vbl.varbinds();
		while (varbinds.hasMoreElements() && index < len)
		{
			VarBind vb = (VarBind) varbinds.nextElement();
			MibObjectName prefixName = (MibObjectName) mibObjectNames.get(index++);
			String suffixName;
			if ((suffixName = prefixName.toRelativeName(vb.getOidName())) == null)
			{
				invalidIdxList.addFirst(new Integer(index - 1));
				if (sh == 0)
				{
					continue;
				}
			}
			String prefix =
					prefixName.getName().replaceAll(strings[4], "");
			if (suffixName.charAt(0) != '[')
			{
				prefix += '.';
			}

			Object value =
					AsnMibConversionHelper.convertFromAsnToJava(vb.getAsnObject(),
							findNode(prefixName.getNode(), suffixName));

			result.put(prefix + suffixName, value);
			if (sh != 0)
			{
				break;
			}
		}

		while (invalidIdxList.size() > 0)
		{
			Integer invalidIdx = (Integer) invalidIdxList.removeFirst();
			vbl.removeVarBindAt(invalidIdx.intValue());
			mibObjectNames.remove(invalidIdx.intValue());
			len--;
			if (sh != 0)
			{
				break;
			}
		}
		return len;
	}

	/*
	 * Find node for the given name, ignoring the indexes
	 */
	private MibNode findNode(MibNode mn, String s)
	{
		int x = s.indexOf('[');
		if (x != -1)
		{
			s = s.substring(0, x);
		}
		if (s == null || s.length() == 0)
		{
			return mn;
		}
		return mn.findChild(s);
	}

	private static char[] prepare(String s)
	{
		char[] cs = s.toCharArray();
		if (cs.length == 1)
		{
			cs[0] ^= 'm';
		}
		return cs;
	}

	private static String decrypt(char[] cs)
	{
		for (int i = 0, size = cs.length; i < size; i++)
		{
			char c = cs[i];
			switch(i % 5)
			{
				case 0:
					cs[i] = (char) (c ^ '`');
					break;
				case 1:
					cs[i] = (char) (c ^ 17);
					break;
				case 2:
					cs[i] = (char) (c ^ 'h');
					break;
				case 3:
					cs[i] = (char) (c ^ 'd');
					break;
				default:
					cs[i] = (char) (c ^ 'm');
			}
		}
		return new String(cs).intern();
	}
}
