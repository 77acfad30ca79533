/*
 * Turns a semicolon-separated catalogue stream into Wod entries held in one list; parse appends to
 * it and getList hands out that same list.
 */
package com.weldanor.turnosdroid.MyFit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the MyFit catalogue (res/raw/myfit): one workout a line, "id;name;type". Blank lines are
 * skipped.
 */
public class MyFitParser {
	private List<Wod> wodList = new ArrayList<Wod>();

	public void parse(InputStream input) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.split(";");
				// Lines without exactly three fields, blank ones included, are skipped; split
				// drops trailing empty fields, so "a;b;" counts as two.
				if (f.length == 3) {
					wodList.add(new Wod(f[0].trim(), f[1].trim(), "", "", f[2].trim(), ""));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public List<Wod> getList() {
		return wodList;
	}
}
