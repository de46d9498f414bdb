/*
 * Builds a tree of a folder's contents: the one-argument constructor makes the root from a
 * normalized path, and loadChildren records each file's full and relative name, then recursively
 * builds a child entry for every subdirectory, each sharing the root path.
 */
package com.dranotec.engine;

import java.util.ArrayList;
import com.dranotec.core.FileUtil;

/*** Data structure for folder entries. */
public final class FileEntry {

  private static boolean logEnabled = false;

  private boolean hidden;
  private FileEntry parent;
  private ArrayList<String> names;
  private ArrayList<String> relativeNames;
  private ArrayList<FileEntry> children;
  private String name;
  private String label;
  private String path;
  private String rootPath;

  private FileEntry(final String newPath) {
    path = FileUtil.normalize(newPath);
    rootPath = path;
    name = "";
    loadChildren();
  }

  private FileEntry(final String newPath, final String newRootPath) {
    path = newPath;
    rootPath = newRootPath;
    // Drops the final character before taking the text after the last slash, so the path must end
    // with a separator; for example, "a/b/c/" gives the name "c".
    String trimmed = newPath.substring(0, newPath.length() - 1);
    name = trimmed.substring(trimmed.lastIndexOf("/") + 1);
    newPath.substring(rootPath.length());
    loadChildren();
  }

  private void loadChildren() {
    names = new ArrayList<String>();
    relativeNames = new ArrayList<String>();
    children = new ArrayList<FileEntry>();
    ArrayList<String> files = FileUtil.listFiles(path);
    for (String f : files) {
      names.add(f);
      // Strips this folder's path prefix, so each listed file path is expected to start with it.
      relativeNames.add(f.substring(path.length()));
    }
    ArrayList<String> subDirs = FileUtil.listSubdirectories(path);
    for (String s : subDirs) {
      FileEntry entry = new FileEntry(s, rootPath);
      children.add(entry);
    }
  }

}
