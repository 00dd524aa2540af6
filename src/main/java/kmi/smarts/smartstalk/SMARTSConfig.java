/*
 * Adds interactive editing to the non-GUI configuration: a wizard that builds a layout from canned
 * descriptor files, editors for hardware, parameter and debug values, commands to insert, delete,
 * rename, replace and resubscribe modules, plug-in layout maintenance, and a textual layout
 * review. All of them work on the inherited state: `_layout` (the module entries), `_mdescr`
 * (module descriptors indexed by type), and the `_smarts`, `_hardware` and `_debug` parameter
 * sets. `checkLayoutSaving` must run before `layoutWizard` if values are to carry over. It
 * snapshots the current configs into the `_old*` fields, and the wizard merges those back into the
 * new layout by module name, then clears them. Editing commands report through `changeStatus`, and
 * most return -1 on error, 0 when the user backs out and 1 when they went through.
 */
package kmi.smarts.smartstalk;

import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import kmi.guiutil.GUI;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.smarts.lib.SMARTSConfigNonGUI;
import kmi.smarts.lib.SMARTSExtendedCfg;
import kmi.smarts.lib.SMARTSLayout;
import kmi.tools.Misc;
import kmi.tools.Parameters;

public class SMARTSConfig extends SMARTSConfigNonGUI {
/**
 * Set only by `layoutReview` after a layout validates, and reset to false at the start of each
 * such review. Being static, they report the last reviewed layout to every instance.
 */
static boolean _isEtna2 = false;
static boolean _isPebble = false;
public SMARTSConfig(boolean makeLayout) {
  super(makeLayout);
  }
/**
 * Clears all four snapshots first, so an empty layout or a "no" answer leaves nothing for
 * `layoutWizard` to merge later. `window` is cast to `Container`, so it must be one.
 */
public void checkLayoutSaving(Object window) {
  _oldLayout = null; _oldDebug = null; _oldSMARTS = null; _oldHardware = null;
  if (_layout.count() > 0) {
    if (GUI.getYesNo((Container)window,"Save parameters for use in the new layout?","A layout is currently loaded")) {
      _oldLayout = _layout;
      // The debug, SMARTS, per-module and hardware values are refreshed from the old layout before
      // `_layout` is replaced. The module updates index the old layout, so they must run while it
      // is still current.
      _oldDebug = updateDebugConfig(_debug);
      _oldSMARTS = updateSMARTSConfig(_smarts);
      for (int idx = 0; idx < getLayoutCount(); idx++) {
        _layout.updateModule(_cfgPath,_mdescr,idx,getLayoutName(idx)+"_",getLayoutName(idx)+"_");
        }
      _oldHardware = updateHardwareConfig(_hardware,true);
      // The support object is pointed at the fresh empty layout so later support calls do not keep
      // working on the saved one.
      _layout = new SMARTSLayout();
      _support.setLayout(_layout);
      }
    }
  }
/**
 * `CHANNEL` descriptors get a name built from the wizard symbols `digitizer` and `currentchan`
 * (default 1), which earlier `.set` or `.request` lines must have filled. For example, digitizer
 * `ST1`, channel 3 and type `Seis` give `_ST1_3_Seis`. Other descriptors are named by their type
 * alone.
 */
private String getWizardLayoutEntryName(int index) {
  String returnName;
  if (_mdescr.category(index).startsWith("CHANNEL")) {
    String digitizer = _layout._symbols.getValue("digitizer");
    int chan = _layout._symbols.getInt("currentchan",1);
    returnName = "_"+digitizer+"_"+chan+"_"+_mdescr.type(index);
    }
  else
    returnName = _mdescr.type(index);
  return returnName;
  }
/**
 * Returns -1 on error or abort, 0 when there is nothing to choose or the user cancels, and 1 when
 * the chosen block was built. `canned.cfg` under `path` is required; `mergedcustcanned.cfg` is
 * read after it when present, and its entries are appended. Layout entries are created only after
 * the whole block has been parsed, so an abort midway leaves the layout's entries untouched,
 * though wizard symbols already set remain.
 */
public int layoutWizard(String prompt,String prefix,boolean always,String path) {
  if (_layout == null) {
    SMARTSCfgSupport.setError("No layout to validate");
    return -1;
    }
  if (_mdescr == null) {
    SMARTSCfgSupport.setError("No module description to validate against");
    return -1;
    }
  ArrayList categories = new ArrayList();
  ArrayList catDescr = new ArrayList();
  ArrayList choices = new ArrayList();
  ArrayList modules = new ArrayList();
  // Module lines may change this prompt through `.set`; it is reset after every module (and
  // skipped option) so each selection starts from the default text.
  _layout._symbols.setValue("moduleprompt","Select module by type");
  try {
    BufferedReader catIn = new BufferedReader(new FileReader(path+"canned.cfg"));
    String line;
    while ((line = catIn.readLine()) != null) {
      if (line.startsWith(".category=")) {
        String tmp = line.substring(9);
        // Lines containing `KMITEST` are dropped unless bit 16384 of the advance level is set.
        if ((SMARTSCfgSupport.getAdvanceLevel()&16384) == 0 && tmp.indexOf("KMITEST") >= 0)
          continue;
        StringTokenizer tokens = new StringTokenizer(tmp);
        categories.add(tokens.nextToken());
        catDescr.add(tokens.nextToken());
        }
      }
    catIn.close();
    }
  catch (IOException e) {
    SMARTSCfgSupport.setError("Can't read canned layout descriptor file.");
    return -1;
    }
  // the customer descriptor is optional
  try {
    BufferedReader catIn = new BufferedReader(new FileReader(path+"mergedcustcanned.cfg"));
    String line;
    while ((line = catIn.readLine()) != null) {
      if (line.startsWith(".category=")) {
        String tmp = line.substring(9);
        if ((SMARTSCfgSupport.getAdvanceLevel()&16384) == 0 && tmp.indexOf("KMITEST") >= 0)
          continue;
        StringTokenizer tokens = new StringTokenizer(tmp);
        categories.add(tokens.nextToken());
        catDescr.add(tokens.nextToken());
        }
      }
    catIn.close();
    }
  catch (IOException e) {}
  BufferedReader in = null;
  try {
    in = new BufferedReader(new FileReader(path+"canned.cfg"));
    String line;
    while ((line = in.readLine()) != null) {
      // Every line starting with `prefix` offers its text from offset 14 as a choice. `KMITest`
      // lines need advance bit 16384 and `KMIAdvanced` lines need bit 262144, or they are skipped.
      if (line.startsWith(prefix)) {
        if ((SMARTSCfgSupport.getAdvanceLevel()&16384) == 0 && line.indexOf("KMITest") >= 0)
          continue;
        if ((SMARTSCfgSupport.getAdvanceLevel()&262144) == 0 && line.indexOf("KMIAdvanced") >= 0)
          continue;
        choices.add(line.substring(14));
        }
      }
    in.close();
    }
  catch (IOException e) {
    SMARTSCfgSupport.setError("Can't read canned layout descriptor file.");
    return -1;
    }
  try {
    in = new BufferedReader(new FileReader(path+"mergedcustcanned.cfg"));
    String line;
    while ((line = in.readLine()) != null) {
      if (line.startsWith(prefix)) {
        if ((SMARTSCfgSupport.getAdvanceLevel()&16384) == 0 && line.indexOf("KMITest") >= 0)
          continue;
        if ((SMARTSCfgSupport.getAdvanceLevel()&262144) == 0 && line.indexOf("KMIAdvanced") >= 0)
          continue;
        choices.add(line.substring(14));
        }
      }
    in.close();
    }
  catch (IOException e) {}
  // With no choices the pass ends quietly with 0 and no error. This is how the options recursion
  // stops when a descriptor has no option blocks.
  if (choices.size() <= 0)
    return 0;
  String[] sChoices = new String[choices.size()];
  for (int idx = 0; idx < choices.size(); idx++)
    sChoices[idx] = (String)choices.get(idx);
  String choice = Frame1.choiceSelect(prompt,sChoices,always,true);
  if (choice == null) {
    SMARTSCfgSupport.setError("No layout type selected");
    return 0;
    }
  // Finds the first line in `canned.cfg` with the prefix whose choice text starts with the
  // selected text (a prefix match), counting lines read. The count is kept so `.foreach` can later
  // reopen the same file and skip back. If no line matches, the customer file is searched the same
  // way. If neither matches, the stream is at end of file and the body loop reads nothing.
  try {
    int lineCount = 0;
    String fileName = path+"canned.cfg";
    in = new BufferedReader(new FileReader(fileName));
    String line;
    do {
      line = in.readLine();
      lineCount++;
      if (line == null) {
        lineCount = -1;
        break;
        }
      } while (!line.startsWith(prefix) || !line.substring(14).startsWith(choice));
    if (lineCount < 0) {
      in.close();
      lineCount = 0;
      fileName = path+"mergedcustcanned.cfg";
      in = new BufferedReader(new FileReader(fileName));
      do {
        line = in.readLine();
        lineCount++;
        if (line == null) {
          lineCount = -1;
          break;
          }
        } while (!line.startsWith(prefix) || !line.substring(14).startsWith(choice));
      }
    ArrayList forEachList = new ArrayList();
    // The block body runs until end of file or the next line starting with `.canned`, which also
    // stops at `.cannedoption=` lines. Each directive is tested separately, since their prefixes
    // do not overlap.
    while (true) {
      line = in.readLine();
      lineCount++;
      if (line == null)
        break;
      if (line.startsWith(".canned"))
        break;
      if (line.startsWith(".set=")) {
        // `.set=key|value`: both parts go through `tokenReplace` with -1 before the value is
        // stored; `.setlower=` and `.setupper=` below do the same and then change the value's
        // case.
        StringTokenizer tokens = new StringTokenizer(line.substring(5),"|");
        String key = tokens.nextToken();
        String value = tokenReplace(tokens.nextToken(),-1);
        _layout._symbols.setValue(tokenReplace(key,-1),value);
        }
      if (line.startsWith(".setlower=")) {
        StringTokenizer tokens = new StringTokenizer(line.substring(10),"|");
        String key = tokens.nextToken();
        String value = tokenReplace(tokens.nextToken(),-1).toLowerCase();
        _layout._symbols.setValue(tokenReplace(key,-1),value);
        }
      if (line.startsWith(".setupper=")) {
        StringTokenizer tokens = new StringTokenizer(line.substring(10),"|");
        String key = tokens.nextToken();
        String value = tokenReplace(tokens.nextToken(),-1).toUpperCase();
        _layout._symbols.setValue(tokenReplace(key,-1),value);
        }
      if (line.startsWith(".unset=")) {
        // `.unset=` stores an empty string under the literal key; the key is not passed through
        // `tokenReplace`.
        _layout._symbols.setValue(line.substring(7),"");
        }
      // `.request=symbol|prompt` asks the user for a value. Cancelling loops on an abort
      // confirmation until the user either supplies a value or confirms the abort, which returns
      // -1.
      if (line.startsWith(".request=")) {
        StringTokenizer tokens = new StringTokenizer(line.substring(9),"|");
        String key = tokens.nextToken();
        String text = tokens.nextToken();
        String symbol = tokenReplace(key,-1);
        String request = tokenReplace(text,-1);
        String value = GUI.getString(request,"ROCKTalk");
        while (value == null) {
          if (Frame1.confirm("ABORT Layout creation")) {
            SMARTSCfgSupport.setError("Required request not fulfilled");
            return -1;
            }
          value = GUI.getString(request,"ROCKTalk");
          }
        _layout._symbols.setValue(symbol,value);
        }
      // `.accum=key amount` adds the token-replaced integer to the symbol's integer value, with 0
      // when the symbol is absent. For example, a stored 4 plus amount `2` stores `6`. The key
      // itself is not token-replaced.
      if (line.startsWith(".accum=")) {
        StringTokenizer tokens = new StringTokenizer(line.substring(7));
        String key = tokens.nextToken();
        int sum = _layout._symbols.getInt(key,0)+Misc.atoi(tokenReplace(tokens.nextToken(),-1));
        _layout._symbols.setValue(key,""+sum);
        }
      // `.foreach=countSymbol loopSymbol`: the range is the integer value of the symbol named by
      // the first token. The recorded line count includes the `.foreach` line itself, so rewinding
      // resumes right after it. Entries are pushed at index 0, so the list is a stack with the
      // innermost loop first. A range of 0 or less is pushed too, so its `.endeach` pops it; its
      // body then runs once and the loop symbol is not set.
      if (line.startsWith(".foreach=")) {
        forEach each = new forEach();
        StringTokenizer tokens = new StringTokenizer(line.substring(9));
        each.lineCount = lineCount;
        each.range = _layout._symbols.getInt(tokenReplace(tokens.nextToken(),-1),0);
        each.symbol = tokens.nextToken();
        if (each.range > 0) {
          forEachList.add(0,each);
          _layout._symbols.setValue(each.symbol,"1");
          }
        else
          forEachList.add(0,each);
        }
      // Pops the innermost loop when its range is 0 or less or its counter has reached the range.
      // A missing counter reads as 999999999, which forces a pop. Otherwise the counter is
      // incremented, and the file is reopened and skipped to the line after `.foreach`. A range of
      // 3 therefore runs the body with the symbol at 1, 2 and 3. An `.endeach` with no open loop
      // is ignored.
      if (line.startsWith(".endeach") && forEachList.size() > 0) {
        forEach each = (forEach)forEachList.get(0);
        if (each.range <= 0 || _layout._symbols.getInt(each.symbol,999999999) >= each.range)
          forEachList.remove(0);
        else {
          // next pass: reopen the file and skip back to the line after .foreach
          int current = _layout._symbols.getInt(each.symbol,0);
          _layout._symbols.setValue(each.symbol,""+(current+1));
          in.close();
          in = new BufferedReader(new FileReader(fileName));
          lineCount = 0;
          for (int idx = 0; idx < each.lineCount; idx++) {
            in.readLine();
            lineCount++;
            }
          }
        }
      // `.module=` and `.option=` are both eight characters long, so the same `substring(8)`
      // parses either. The format is: sequence number, category with an optional `|type`, then
      // subscription tokens.
      if (!line.startsWith(".module=") && !line.startsWith(".option="))
        continue;
      StringTokenizer tokens = new StringTokenizer(line.substring(8));
      modLinks links = new modLinks();
      long seq = Misc.atol(tokens.nextToken());
      // each enclosing .foreach level contributes two decimal digits to the sequence number
      long base = 0L;
      // The stack is walked innermost first, so the innermost counter ends up in the highest
      // digits. With inner counter 3 and outer counter 2, `base` is (0+3)*100=300, then
      // (300+2)*100=30200, and sequence 5 becomes 30205. Loops with a range of 0 or less add
      // nothing.
      for (int idx = 0; idx < forEachList.size(); idx++)
        if (((forEach)forEachList.get(idx)).range > 0)
          base = (base+_layout._symbols.getInt(((forEach)forEachList.get(idx)).symbol,0))*100L;
      links.seq = base+seq;
      links.category = tokens.nextToken();
      links.list = new ArrayList();
      // A token containing `_` has its numeric value (as `Misc.atol` reads it) offset by `base`,
      // and its suffix is kept. A positive number is offset by `base`. `$modulename$` is replaced
      // by the most recently named module plus `_Output`, and `$modulelist$` by the symbol of that
      // name. Other tokens stay as written.
      while (tokens.hasMoreTokens()) {
        String sub = tokens.nextToken();
        int under = sub.indexOf("_");
        long subSeq = Misc.atol(sub);
        if (under >= 0)
          sub = ""+(base+subSeq)+sub.substring(under);
        else if (subSeq > 0L)
          sub = ""+(base+subSeq);
        else if (sub.indexOf("$modulename$") >= 0)
          sub = ParamsList.tokenize(sub,"modulename",_layout._symbols.getValue("modulename"))+"_Output";
        else if (sub.indexOf("$modulelist$") >= 0)
          sub = ParamsList.tokenize(sub,"modulelist",_layout._symbols.getValue("modulelist"));
        links.list.add(sub);
        }
      // A `category|type` form fixes the descriptor by type lookup. Otherwise the user picks
      // within the category. Option lines pass `always`, so even a single candidate is shown and
      // can be declined.
      links.mtype = -1;
      if (links.category.indexOf("|") >= 0) {
        StringTokenizer catTokens = new StringTokenizer(links.category,"|");
        links.category = catTokens.nextToken();
        if (catTokens.hasMoreTokens())
          links.mtype = SMARTSCfgSupport.findModule(_mdescr,catTokens.nextToken());
        }
      String modPrompt = _layout._symbols.getValue("moduleprompt");
      if (links.mtype < 0)
        links.mtype = selectModuleByType(modPrompt,links.category,line.startsWith(".option="));
      // A declined or unmatched option is simply skipped. A required module re-asks until it gets
      // an index of 0 or more, or until the user confirms the abort, which returns -1.
      if (links.mtype <= 0) {
        if (line.startsWith(".option=")) {
          _layout._symbols.setValue("moduleprompt","Select module by type");
          continue;
          }
        while (links.mtype < 0) {
          if (Frame1.confirm("ABORT Layout creation")) {
            SMARTSCfgSupport.setError("Required module not selected");
            return -1;
            }
          GUI.info("You must select a module type: "+links.category+" : "+links.mtype);
          links.mtype = selectModuleByType(modPrompt,links.category,false);
          }
        // The name is published as `modulename` so later lines in the block can subscribe to this
        // module through `$modulename$`.
        links.name = getWizardLayoutEntryName(links.mtype);
        _layout._symbols.setValue("modulename",links.name);
        }
      else {
        links.name = getWizardLayoutEntryName(links.mtype);
        _layout._symbols.setValue("modulename",links.name);
        }
      // Modules are collected rather than entered at once, so subscriptions can refer to modules
      // defined later in the block.
      modules.add(links);
      _layout._symbols.setValue("moduleprompt","Select module by type");
      }
    // resolve sequence number references into module names
    for (int idx = 0; idx < modules.size(); idx++) {
      modLinks links = (modLinks)modules.get(idx);
      String subsTo = "";
      for (int idx2 = 0; idx2 < links.list.size(); idx2++) {
        String sub = (String)links.list.get(idx2);
        long subSeq = Misc.atol(sub);
        int under = ((String)links.list.get(idx2)).indexOf('_');
        // Non-numeric references (value 0) pass through unchanged. An exact sequence match ends
        // the search. Otherwise a module whose sequence is below 100^k and equals the reference's
        // last 2k digits matches. For example, reference 30207 matches a module with sequence 7.
        // Later suffix matches overwrite earlier ones.
        if (subSeq != 0L) {
          for (int idx3 = 0; idx3 < modules.size(); idx3++) {
            modLinks other = (modLinks)modules.get(idx3);
            if (subSeq == other.seq) {
              sub = other.name;
              break;
              }
            long mod = 1L;
            for (int idx4 = 0; idx4 < 10; idx4++) {
              mod *= 100L;
              if (other.seq < mod && subSeq%mod == other.seq) {
                sub = other.name;
                break;
                }
              }
            // A reference below 100 fans in: every module whose last two digits equal it adds its
            // output name to the subscriptions. For example, reference 7 with modules 10107 and
            // 10207 subscribes to both.
            if (subSeq < 100L && subSeq == other.seq%100L) {
              String outName;
              if (under >= 0)
                outName = other.name+((String)links.list.get(idx2)).substring(under);
              else
                outName = other.name+"_Output";
              if (subsTo.length() > 0) subsTo += " ";
              subsTo += outName;
              sub = "";
              }
            }
          // A resolved name takes the original suffix after the underscore, or `_Output` when
          // there was none.
          if (sub.length() > 0) {
            if (under >= 0)
              sub = sub+((String)links.list.get(idx2)).substring(under);
            else
              sub = sub+"_Output";
            }
          }
        if (sub.length() > 0) {
          if (subsTo.length() > 0) subsTo += " ";
          subsTo += sub;
          }
        }
      // Each module becomes a layout entry of its descriptor's type, with space-separated
      // subscriptions, and the descriptor's instance count goes up by one.
      _layout.entry(_mdescr.type(links.mtype),links.name,subsTo);
      _mdescr.adjustInstance(links.mtype,1);
      }
    }
  catch (IOException e) {
    SMARTSCfgSupport.setError("Can't read canned layout descriptor file.");
    return -1;
    }
  finally {
    if (in != null) {
      try {
        in.close();
        }
      catch (IOException e) {}
      }
    }
  // Each pass ends by offering option blocks through a nested pass, and each option pass does the
  // same. Options are therefore offered repeatedly until the user cancels or none exist, and any
  // -1 propagates outward.
  if (layoutWizard("Select Options",".cannedoption=",true,path) < 0)
    return -1;
  // This clean-up runs in every pass that gets past the recursion. It leaves the `modules`
  // directory existing but with none of its previous files, and removes `smarts.cfg`.
  File modDir = new File(_cfgPath+"modules");
  modDir.mkdirs();
  File[] files = modDir.listFiles();
  for (int idx = 0; idx < files.length; idx++)
    files[idx].delete();
  new File(_cfgPath+"smarts.cfg").delete();
  // The deepest pass that reaches this point merges the snapshots and then nulls them, so the
  // outer passes skip it. Global configs are refreshed for the new layout first, then overlaid
  // with old values for the tags they share.
  if (_oldLayout != null) {
    _debug = updateDebugConfig(_debug);
    _smarts = updateSMARTSConfig(_smarts);
    for (int idx = 0; idx < getLayoutCount(); idx++) {
      _layout.updateModule(_cfgPath,_mdescr,idx,getLayoutName(idx)+"_",getLayoutName(idx)+"_");
      }
    _hardware = updateHardwareConfig(_hardware,true);
    keepOldValues(_smarts,_oldSMARTS);
    keepOldValues(_hardware,_oldHardware);
    keepOldValues(_debug,_oldDebug);
    for (int idx = 0; idx < getLayoutCount(); idx++) {
      String name = _layout.name(idx);
      String type = getLayoutType(idx);
      int typeDescrIdx = SMARTSCfgSupport.findModule(_mdescr,type);
      // Modules are matched to old ones by name only. For example, a new module `Seis` inherits
      // the old `Seis` value of each tag it still has.
      for (int idx2 = 0; idx2 < _oldLayout.count(); idx2++) {
        if (name.equals(_oldLayout.name(idx2))) {
          Enumeration modTags = _layout.modconfig(idx).getTags();
          while (modTags.hasMoreElements()) {
            String tag = (String)modTags.nextElement();
            // parameters with a variable default keep their new value
            boolean variable = false;
            // A parameter whose extended default contains `$` is derived from the new layout, so
            // it keeps its fresh value; all other tags take the old module's value when one
            // exists.
            for (int idx3 = 0; idx3 < _mdescr.extCfgCount(2,typeDescrIdx); idx3++) {
              String parm = tokenReplace(_mdescr.extParam(2,typeDescrIdx,idx3),idx);
              String dflt = _mdescr.extDefault(2,typeDescrIdx,idx3);
              String fullParm = name+"_"+parm;
              if (dflt.indexOf("$") >= 0 && (parm.equals(tag) || fullParm.equals(tag)) && typeDescrIdx >= 0)
                variable = true;
              }
            if (!variable) {
              String value = _oldLayout.modconfig(idx2).getValue(tag);
              if (value != null)
                _layout.modconfig(idx).setValue(tag,value);
              }
            }
          }
        }
      }
    _oldLayout = null; _oldDebug = null; _oldSMARTS = null; _oldHardware = null;
    }
  return 1;
  }
/** Each tag of cfg that old holds too takes its old value. */
private static void keepOldValues(Parameters cfg,Parameters old) {
  // Only the tags of `cfg` are visited, so tags present only in `old` are not added, and a null
  // from `old` leaves the new value.
  Enumeration tags = cfg.getTags();
  while (tags.hasMoreElements()) {
    String tag = (String)tags.nextElement();
    String value = old.getValue(tag);
    if (value != null)
      cfg.setValue(tag,value);
    }
  }
/**
 * Edits a copy so cancelling changes nothing. On acceptance, only PED entries whose `ExtName`
 * starts with `hardware_` are written back. Index 0 is skipped because it is the title entry.
 */
public int hardwareConfigEdit() {
  makeHardwareReadyForEdit(true);
  Parameters params = new Parameters();
  params.append(_hardware);
  Parameters pedParams[] = buildHardwarePED();
  if (pedParams == null)
    return -1;
  if (Frame1.editParameters("Hardware Configuration",params,pedParams)) {
    for (int idx = 1; idx < pedParams.length; idx++) {
      if (pedParams[idx].getValue("ExtName").startsWith("hardware_"))
        _hardware.setValue(pedParams[idx].getValue("Name"),params.getValue(pedParams[idx].getValue("Name")));
      }
    changeStatus(true,true);
    return 1;
    }
  return 0;
  }
/**
 * The editor is given the SMARTS values plus each module's refreshed config, each under keys
 * prefixed with the module name and `_`. Returns -1 if no PED can be built, 0 on cancel and 1 on
 * acceptance.
 */
public int parameterEdit() {
  makeModulesReadyForEdit();
  Parameters params = new Parameters();
  params.append(_smarts);
  for (int idx = 0; idx < getLayoutCount(); idx++) {
    Parameters temp = _layout.updateModule(_cfgPath,_mdescr,idx,getLayoutName(idx)+"_",getLayoutName(idx)+"_");
    params.append(temp);
    }
  Parameters pedParams[] = buildModulesPED(false);
  if (pedParams == null)
    return -1;
  boolean somethingChanged = false;
  if (Frame1.editParameters("Parameters",params,pedParams)) {
    for (int idx = 1; idx < pedParams.length; idx++) {
      String type = pedParams[idx].getValue("Type");
      if (type.equals("TitleParamWidget"))
        continue;
      // For a `smarts_` entry whose `Layout` index names a module, the value goes into that
      // module's config and into `_smarts`. Otherwise it goes into `_smarts` only.
      if (pedParams[idx].getValue("ExtName").startsWith("smarts_")) {
        int modIdx = -1;
        String paramName = pedParams[idx].getValue("Name");
        for (int idx2 = 0; idx2 < getLayoutCount(); idx2++) {
          if (pedParams[idx].getInt("Layout",-1) == idx2) {
            _layout.modconfig(idx2).setValue(paramName,params.getValue(paramName));
            modIdx = idx2;
            // A change counts only when the value differs and the entry's `Flags` lack `D`, so
            // `D`-flagged edits are saved without marking a real change.
            if (!_smarts.getValue(paramName,"").equals(params.getValue(paramName,"")) && pedParams[idx].getValue("Flags","").indexOf("D") < 0)
              somethingChanged = true;
            _smarts.setValue(paramName,params.getValue(paramName));
            break;
            }
          }
        if (modIdx < 0) {
          if (!_smarts.getValue(pedParams[idx].getValue("Name"),"").equals(params.getValue(pedParams[idx].getValue("Name"),"")) && pedParams[idx].getValue("Flags","").indexOf("D") < 0)
            somethingChanged = true;
          _smarts.setValue(pedParams[idx].getValue("Name"),params.getValue(pedParams[idx].getValue("Name")));
          }
        continue;
      }
      String paramName = pedParams[idx].getValue("Name");
      // Every module whose name plus `_` starts the parameter name receives it. Mapper and grouper
      // widgets instead list their keys in `Tags`, separated by `~`, and each key is written on
      // its own.
      for (int idx2 = 0; idx2 < getLayoutCount(); idx2++) {
        if (!paramName.startsWith(getLayoutName(idx2)+"_"))
          continue;
        if (type.equals("StringMapperParamWidget")) {
          String tags = pedParams[idx].getValue("Tags");
          if (tags != null) {
            StringTokenizer tokens = new StringTokenizer(tags,"~",false);
            int count = tokens.countTokens();
            for (int idx3 = 0; idx3 < count; idx3++) {
              String tmp = tokens.nextToken();
              if (!_layout.modconfig(idx2).getValue(tmp,"").equals(params.getValue(tmp,"")) && pedParams[idx].getValue("Flags","").indexOf("D") < 0)
                somethingChanged = true;
              _layout.modconfig(idx2).setValue(tmp,params.getValue(tmp));
              }
            }
          }
        else if (type.equals("StringGrouperParamWidget")) {
          String tags = pedParams[idx].getValue("Tags");
          if (tags != null) {
            StringTokenizer tokens = new StringTokenizer(tags,"~",false);
            int count = tokens.countTokens();
            for (int idx3 = 0; idx3 < count; idx3++) {
              String tmp = tokens.nextToken();
              if (!_layout.modconfig(idx2).getValue(tmp,"").equals(params.getValue(tmp,"")) && pedParams[idx].getValue("Flags","").indexOf("D") < 0)
                somethingChanged = true;
              _layout.modconfig(idx2).setValue(tmp,params.getValue(tmp));
              }
            }
          }
        else {
          if (!_layout.modconfig(idx2).getValue(paramName,"").equals(params.getValue(paramName,"")) && pedParams[idx].getValue("Flags","").indexOf("D") < 0)
            somethingChanged = true;
          _layout.modconfig(idx2).setValue(paramName,params.getValue(paramName));
          }
        }
      }
    // The first argument always flags an edit; the second is true only when a counted value
    // actually changed.
    changeStatus(true,somethingChanged);
    return 1;
    }
  return 0;
  }
/**
 * Requires advance bit 4096. Each module's debug level is shown as eight hex digits and stored
 * back as the decimal text of the parsed value.
 */
public int debugEdit() {
  if ((SMARTSCfgSupport.getAdvanceLevel()&4096) == 0) {
    SMARTSCfgSupport.setError("Debug Level Edit requires special user privilege");
    return -1;
    }
  makeDebugReadyForEdit();
  int count = getLayoutCount();
  Parameters params = new Parameters();
  params.load(_debug);
  for (int idx = 0; idx < count; idx++)
    params.setValue(getLayoutName(idx),Misc.toHex(_debug.getInt(getLayoutName(idx),0),8));
  Parameters pedParams[] = buildDebugPED();
  if (pedParams == null)
    return -1;
  if (Frame1.editParameters("Module Debug Levels",params,pedParams)) {
    for (int idx = 0; idx < count; idx++)
      _debug.setValue(getLayoutName(idx),""+Misc.htoi(params.getValue(getLayoutName(idx))));
    changeStatus(true,true);
    return 1;
    }
  return 0;
  }
/**
 * The chosen descriptor must allow one more instance, or -1 is returned. Spaces in the new name
 * become underscores. An empty name or empty subscription list adds nothing but still returns 1.
 */
public int moduleInsert() {
  int sIdx = -1;
  sIdx = selectFromCurrentModuleTypes("Type of module to insert");
  if (sIdx >= 0) {
    if (_mdescr.checkBeforeAdjust(sIdx,1)) {
      String newName = getNewLayoutEntryName("Name of new module",sIdx);
      if (newName.length() > 0) {
        newName = newName.replace(' ','_');
        String subsTo = getSubscriptionsLayoutEntry("Select subscriptions",sIdx);
        if (subsTo.length() > 0) {
          _layout.entry(_mdescr.type(sIdx),newName,subsTo);
          _mdescr.adjustInstance(sIdx,1);
          changeStatus(true,true);
          }
        }
      }
    else {
      SMARTSCfgSupport.setError("Cannot insert another module of this type");
      return -1;
      }
    }
  else
    return 0;
  return 1;
  }
/**
 * When other modules subscribe to this one, the user must confirm; declining returns 0. The
 * descriptor must allow one fewer instance, or -1 is returned.
 */
public int moduleDelete() {
  int idx = selectFromCurrentLayoutEntry("Module to be deleted");
  if (idx >= 0) {
    if (subscribersToMe(idx) > 0) {
      if (!Frame1.confirm("There are subscribers to this module"))
        return 0;
      }
    String type = getLayoutType(idx);
    int typeDescrIdx = SMARTSCfgSupport.findModule(_mdescr,type);
    if (_mdescr.checkBeforeAdjust(typeDescrIdx,-1)) {
      _mdescr.adjustInstance(typeDescrIdx,-1);
      _layout.removeEntry(idx);
      changeStatus(true,true);
      }
    else {
      SMARTSCfgSupport.setError("Cannot remove modules of this type");
      return -1;
      }
    }
  else
    return 0;
  return 1;
  }
/**
 * Requires advance bit 8192. An empty new name leaves the module as it was but still returns 1.
 */
public int moduleRename() {
  if ((SMARTSCfgSupport.getAdvanceLevel()&8192) == 0) {
    SMARTSCfgSupport.setError("Module rename requires special user privilege");
    return -1;
    }
  int idx = selectFromCurrentLayoutEntry("Module rename of layout.cfg name");
  if (idx >= 0) {
    String type = getLayoutType(idx);
    String newName = getNewLayoutEntryName("New name of the module",SMARTSCfgSupport.findModule(_mdescr,type));
    if (newName.length() > 0) {
      setLayoutName(newName,idx);
      changeStatus(true,true);
      }
    }
  else
    return 0;
  return 1;
  }
/**
 * An empty subscription selection keeps the old subscriptions and still returns 1.
 */
public int alterSubscriptions() {
  int idx = selectFromCurrentLayoutEntry("Module to revise");
  if (idx >= 0) {
    String type = getLayoutType(idx);
    int typeDescrIdx = SMARTSCfgSupport.findModule(_mdescr,type);
    String subsTo = getSubscriptionsLayoutEntry("Select subscriptions",typeDescrIdx);
    if (subsTo.length() > 0) {
      setRevisedSubscriptions(subsTo,idx);
      changeStatus(true,true);
      }
    }
  else
    return 0;
  return 1;
  }
/**
 * Current values are pushed into the config objects before any replacement, so the replacement
 * works from up-to-date settings.
 */
public int moduleReplace() {
  _debug = updateDebugConfig(_debug);
  _smarts = updateSMARTSConfig(_smarts);
  for (int idx = 0; idx < getLayoutCount(); idx++) {
    _layout.updateModule(_cfgPath,_mdescr,idx,getLayoutName(idx)+"_",getLayoutName(idx)+"_");
    }
  _hardware = updateHardwareConfig(_hardware,true);
  int idx = selectFromCurrentLayoutEntry("Module to replace");
  if (idx >= 0) {
    String type = getLayoutType(idx);
    int typeCount = 0; for (int idx2 = 0; idx2 < getLayoutCount(); idx2++) {
      if (type.equals(getLayoutType(idx2)))
        typeCount++;
      }
    int typeDescrTypeIdx = SMARTSCfgSupport.findModule(_mdescr,type);
    String typeDescrDescr = _mdescr.descr(typeDescrTypeIdx);
    // The remembered choice is cleared first, so `selectModuleByType` shows the list instead of
    // returning the previous pick. Note that with one candidate and `always` false, it returns
    // that candidate without asking.
    _layout.clearPreSelect(false);
    int newIdx = selectModuleByType("Select a new module",_mdescr.category(typeDescrTypeIdx),false);
    if (newIdx > 0) {
      boolean single = true;
      // When several modules share the old type, the user may replace them all. Otherwise, or on
      // "no", only the selected module is replaced. `changeStatus` runs once for each replacement
      // that succeeds.
      if (typeCount > 1) {
        if (GUI.getYesNo("Replace all "+typeDescrDescr+" modules?","Replace multiple occurrences?")) {
          for (int idx2 = 0; idx2 < getLayoutCount(); idx2++) {
            if (type.equals(getLayoutType(idx2))) {
              if (performModuleReplacement(idx2,newIdx)) {
                changeStatus(true,true);
                }
              }
            }
          single = false;
          }
        }
      if (single) {
        if (performModuleReplacement(idx,newIdx)) {
          changeStatus(true,true);
          }
        }
      }
    else
      return 0;
    }
  else
    return 0;
  return 1;
  }
/**
 * Descriptors are scanned from index 1. With at most one match and `always` false, that match is
 * returned without asking, or -1 when there is none. A pick remembered by the layout for the
 * category is returned directly. Otherwise the list is shown, and the chosen index is remembered.
 * Cancelling ends the loop with -1.
 */
private int selectModuleByType(String prompt,String type,boolean always) {
  boolean doit = true;  int descrIdx = -1, sIdx = -1;
  while (doit) {
    String[] sDescr = null;
    int count2 = 0, lastIdx = -1;
    for (int idx2 = 1; idx2 < _mdescr.count(); idx2++) {
      if (_mdescr.category(idx2).equals(type)) {
        count2++;
        lastIdx = idx2;
        }
      }
    if (count2 <= 1 && !always)
      return lastIdx;
    descrIdx = _layout.getPreSelectedModule(type);
    if (descrIdx < 0 || !doit) {
      sIdx = -1;
      sDescr = new String[count2];
      count2 = 0;
      for (int idx2 = 1; idx2 < _mdescr.count(); idx2++) {
        if (_mdescr.category(idx2).equals(type)) {
          if (_mdescr.help(idx2).length() > 0)
            sDescr[count2++] = new String(_mdescr.descr(idx2)+"|"+_mdescr.help(idx2));
          else
            sDescr[count2++] = new String(_mdescr.descr(idx2));
          }
        }
      String tmp = Frame1.choiceSelect(prompt,sDescr,always,true);
      if (tmp == null)
        doit = false;
      for (int idx2 = 1; idx2 < _mdescr.count(); idx2++) {
        if (_mdescr.category(idx2).equals(type) && _mdescr.descr(idx2).equals(tmp)) {
          sIdx = idx2;
          break;
          }
        }
      if (sIdx >= 0) {
        _layout.setPreSelectedModule(type,sIdx,_mdescr.descr(sIdx));
        return sIdx;
        }
      }
    else
      return descrIdx;
    }
  return -1;
  }
/**
 * Sorting first means the returned index refers to the sorted order. Callers must only use indexes
 * obtained after this call.
 */
private int selectFromCurrentLayoutEntry(String prompt) {
  _layout.nameSort(_mdescr);
  String[] sDescr = new String[getLayoutCount()];
  for (int idx = 0; idx < getLayoutCount(); idx++) {
    sDescr[idx] = getDescriptiveLayoutName(idx,true);
    }
  String tmp = Frame1.choiceSelect(prompt,sDescr,true,false);
  if (tmp == null) {
    SMARTSCfgSupport.setError("No layout entry selected");
    return -1;
    }
  for (int idx = 0; idx < getLayoutCount(); idx++) {
    if (getDescriptiveLayoutName(idx,false).equals(tmp)) {
      return idx;
      }
    }
  return -1;
  }
private int selectFromCurrentModuleTypes(String prompt) {
  // Sized for the entries that are neither SYSTEM nor PLUGIN.
  int count = 0;
  for (int idx = 0; idx < _mdescr.count(); idx++)
    if (!_mdescr.type(idx).equalsIgnoreCase("SYSTEM") && !_mdescr.type(idx).equalsIgnoreCase("PLUGIN"))
      count++;
  String[] sDescr = new String[count];
  count = 0;
  // Index 0 is included here, unlike in `selectModuleByType`. The lookup below returns the first
  // descriptor of any type whose description equals the choice.
  for (int idx = 0; idx < _mdescr.count(); idx++) {
    if (!_mdescr.type(idx).equalsIgnoreCase("SYSTEM") && !_mdescr.type(idx).equalsIgnoreCase("PLUGIN")) {
      if (_mdescr.help(idx).length() > 0)
        sDescr[count++] = _mdescr.descr(idx)+"|"+_mdescr.help(idx);
      else
        sDescr[count++] = _mdescr.descr(idx);
      }
    }
  String tmp = Frame1.choiceSelect(prompt,sDescr,true,true);
  if (tmp == null) {
    SMARTSCfgSupport.setError("No module type selected");
    return -1;
    }
  for (int idx = 0; idx < _mdescr.count(); idx++) {
    if (_mdescr.descr(idx).equals(tmp)) {
      return idx;
      }
    }
  return -1;
  }
/**
 * Plain descriptors with a maximum use other than 1 ask for a name. Names starting with `_` are
 * re-asked, since that form is left to channel names. A duplicate is re-asked, except for
 * single-use descriptors, which are named after their type and return an empty string when that
 * name exists. Channel descriptors ask for a digitizer and a positive channel number and build
 * `_digitizer_N_type`. On a collision, the user supplies a replacement for the type part, and an
 * empty reply returns an empty string.
 */
private String getNewLayoutEntryName(String prompt,int index) {
  String returnName = "";  boolean doit = true;
  while (doit) {
    String type = _mdescr.type(index);
    String newName = "";
    if (!_mdescr.category(index).startsWith("CHANNEL")) {
      if (_mdescr.getMaxUses(index) != 1) {
        newName = GUI.getString(prompt,"ROCKTalk");
        while (newName == null) {
            if (Frame1.confirm("ABORT Layout creation")) {
                SMARTSCfgSupport.setError("Required module name not supplied");
                return "";
            }
            newName = GUI.getString(prompt,"ROCKTalk");
        }
        if (newName.startsWith("_"))
          continue;
        }
      else
        newName = type;
      returnName = newName;
      doit = false;
      for (int idx = 0; idx < getLayoutCount(); idx++) {
        if (newName.equals(getLayoutName(idx))) {
          GUI.error("Duplicate names not allowed");
          if (_mdescr.getMaxUses(index) == 1)
            return "";
          doit = true;  break;
          }
        }
      continue;
      }
    String digitizer = "";  int viewNum = 0;
    do {
        newName = GUI.getString("Enter name of the digitizer",prompt);
        while (newName == null) {
            if (Frame1.confirm("ABORT Layout creation")) {
                SMARTSCfgSupport.setError("Required digitizer name not supplied");
                return "";
            }
            newName = GUI.getString("Enter name of the digitizer",prompt);
        }
    } while (newName.startsWith("_"));
    digitizer = newName;
    do {
        newName = GUI.getString("Enter channel number",prompt);
        while (newName == null) {
            if (Frame1.confirm("ABORT Layout creation")) {
                SMARTSCfgSupport.setError("Required channel number not supplied");
                return "";
            }
            newName = GUI.getString("Enter channel number",prompt);
        } if (newName.length() > 0) {
        viewNum = Misc.atoi(newName);
        if (viewNum > 0)
          break;
        }
    } while (true);
    if (viewNum > 0) {
      boolean cont = true;  String descrType = _mdescr.type(index);
      while (cont) {
        cont = false;
        returnName = "_"+digitizer+"_"+viewNum+"_"+descrType;
        for (int idx = 0; idx < getLayoutCount(); idx++) {
          if (returnName.equals(getLayoutName(idx))) {
            GUI.error("'"+returnName+"' already used as a module name. Need something unique to replace '"+descrType+"'.");
            descrType = GUI.getString("Enter unique name portion",prompt);
            if (descrType == null || descrType.length() <= 0)
              return "";
            cont = true;
            break;
            }
          }
        }
      doit = false;
      }
    }
  return returnName;
  }
/**
 * The loop body runs once. For a channel descriptor, an existing `_digitizer_N_...` name keeps its
 * digitizer and channel, so `_ST1_3_Seis` for type `Accel` becomes `_ST1_3_Accel`. Fewer than
 * three parts give an empty digitizer and channel 0. A name without `_` asks the user instead.
 * Other descriptors are named by their type.
 */
private String newLayoutName(String name,int index) {
  boolean always = true;  int channels = 0;
  String returnName = name;
  while (always) {
    always = false;
    if (_mdescr.category(index).startsWith("CHANNEL")) {
      String digitizer = "";  channels = 0;  String newName = "";
      if (name.charAt(0) != '_') {
        do {
            newName = GUI.getString("Enter name of the digitizer","ROCKTalk");
            while (newName == null) {
                if (Frame1.confirm("ABORT Layout creation")) {
                    SMARTSCfgSupport.setError("Required digitizer name not supplied");
                    return "";
                }
                newName = GUI.getString("Enter name of the digitizer","ROCKTalk");
            }
        } while (newName.startsWith("_"));
        digitizer = newName;
        do {
            newName = GUI.getString("Enter channel number","ROCKTalk");
            while (newName == null) {
                if (Frame1.confirm("ABORT Layout creation")) {
                    SMARTSCfgSupport.setError("Required channel number not supplied");
                    return "";
                }
                newName = GUI.getString("Enter channel number","ROCKTalk");
            }
            if (newName.length() > 0) {
                channels = Misc.atoi(newName);
                if (channels > 0) break;
            }
        } while (true);
        }
      else {
        StringTokenizer tokens = new StringTokenizer(name,"_",false);
        if (tokens.countTokens() >= 3) {
          digitizer = tokens.nextToken();
          channels = Misc.atoi(tokens.nextToken());
          }
        }
      returnName = "_"+digitizer+"_"+channels+"_"+_mdescr.type(index);
      continue;
      }
    returnName = _mdescr.type(index);
    }
  return returnName;
  }
private String getSubscriptionsLayoutEntry(String prompt,int index) {
  ArrayList subs = new ArrayList();  String subsTo = "";
  ArrayList descr = new ArrayList();
  ArrayList help = new ArrayList();
  // A `*` candidate offers its type literally. Any other candidate offers `module_type` for every
  // layout module of the candidate category. A single candidate is returned without asking.
  for (int idx = 0; idx < _mdescr.candCount(index); idx++) {
    if (_mdescr.candCategory(index,idx).equals("*")) {
      subs.add(_mdescr.candType(index,idx));
      descr.add(_mdescr.candType(index,idx));
      help.add(_mdescr.candType(index,idx));
      }
    else {
      for (int idx2 = 0; idx2 < getLayoutCount(); idx2++) {
        String lType = getLayoutType(idx2);
        int lIdx = SMARTSCfgSupport.findModule(_mdescr,lType);
        if (_mdescr.category(lIdx).equals(_mdescr.candCategory(index,idx))) {
          subs.add(getLayoutName(idx2)+"_"+_mdescr.candType(index,idx));
          descr.add(getDescriptiveLayoutName(idx2,false)+" "+_mdescr.candType(index,idx));
          help.add(getDescriptiveLayoutName(idx2,false)+" "+_mdescr.candType(index,idx)+"|"+_mdescr.help(lIdx));
          }
        }
      }
    }
  if (subs.size() == 1)
    return (String)subs.get(0);
  String[] sHelp = new String[subs.size()];
  for (int idx = 0; idx < subs.size(); idx++)
    sHelp[idx] = (String)help.get(idx);
  String[] choices = Frame1.multiChoiceSelect(prompt,sHelp,false);
  // Picks are mapped from their descriptive form back to subscription names. Space-padded matching
  // drops duplicates; for example, picking `B_Out` again when the list holds `A_Out B_Out` adds
  // nothing.
  for (int idx = 0; idx < choices.length; idx++) {
    String tmp = choices[idx];
    for (int idx2 = 0; idx2 < subs.size(); idx2++) {
      if (tmp.equals((String)descr.get(idx2))) {
        tmp = (String)subs.get(idx2);
        break;
        }
      }
    if ((" "+subsTo+" ").indexOf(" "+tmp+" ") == -1) {
      if (subsTo.length() > 0) subsTo += " ";
      subsTo += tmp;
      }
    }
  return subsTo;
  }
/**
 * Does nothing unless a `PlugIn` descriptor exists. Each extended parameter is expanded for every
 * module that has a channel above 0 and a station name, and stored empty. Parameters without
 * tokens expand to one shared key.
 */
public void newPlugin(String pluginName) {
  int idx = SMARTSCfgSupport.findModule(_mdescr,"PlugIn");
  if (idx < 0) return;
  Parameters params = new Parameters();
  SMARTSExtendedCfg ext = _mdescr.extendedList(2,idx);
  for (int idx3 = 0; idx3 < ext.count(); idx3++) {
    for (int idx2 = 0; idx2 < getLayoutCount(); idx2++) {
      if (_layout.channel(idx2) > 0 && _layout.station(idx2).length() > 0) {
        String paramName = tokenReplace(ext.parm(idx3),idx2);
        params.setValue(paramName,"");
        }
      }
    }
  _layout.pluginCreate(pluginName,params);
  }
public void deletePlugin() {
  int pCount = _layout.pluginCount();
  if (pCount > 0) {
    String[] pluginNames = new String[pCount];
    for (int idx = 0; idx < pCount; idx++)
     pluginNames[idx] = _layout.pluginName(idx);
    String choices[] = Frame1.multiChoiceSelect("Plug-in Layouts to delete",pluginNames,false);
    for (int idx = 0; idx < choices.length; idx++) {
      String name = choices[idx];
      // The plug-in count is re-read on each pass, because deletions shift later indexes.
      for (int idx2 = 0; idx2 < _layout.pluginCount(); idx2++) {
        if (name.equals(_layout.pluginName(idx2)))
          _layout.pluginDelete(idx2);
        }
      }
    }
  }
public void renamePlugin() {
  int pCount = _layout.pluginCount();
  if (pCount > 0) {
    String[] pluginNames = new String[pCount];
    for (int idx = 0; idx < pCount; idx++)
     pluginNames[idx] = _layout.pluginName(idx);
    String name  = Frame1.choiceSelect("Plug-in layout to rename",pluginNames,false,true);
    if (name != null) {
      for (int idx = 0; idx < pCount; idx++) {
        // Every plug-in bearing the chosen name is offered a rename; cancelling leaves it
        // unchanged.
        if (name.equals(_layout.pluginName(idx))) {
          String tmp = GUI.getString("Enter new name","Plug-in Layout Rename");
          if (tmp != null)
            _layout.pluginSetName(tmp,idx);
          }
        }
      }
    }
  }
public void editPlugin() {
  int pCount = _layout.pluginCount();
  if (pCount > 0) {
    String[] pluginNames = new String[pCount];
    for (int idx = 0; idx < pCount; idx++)
     pluginNames[idx] = _layout.pluginName(idx);
    String sname = Frame1.choiceSelect("Plug-in layout to edit",pluginNames,false,true);
    if (sname != null) {
      for (int idx = 0; idx < pCount; idx++) {
        if (sname.equals(_layout.pluginName(idx))) {
          ArrayList stations = new ArrayList();
          ArrayList viewCount = new ArrayList();
          // Finds the highest channel per station, matching station names case-insensitively and
          // keeping the first spelling seen.
          for (int idx2 = 0; idx2 < getLayoutCount(); idx2++) {
            if (_layout.channel(idx2) > 0 && _layout.station(idx2).length() > 0) {
              int entry = -1;
              for (int idx3 = 0, size = stations.size(); idx3 < size; idx3++) {
                if (_layout.station(idx2).equalsIgnoreCase((String)stations.get(idx3))) {
                  if (((Integer)viewCount.get(idx3)).intValue() < _layout.channel(idx2))
                    viewCount.set(idx3,new Integer(_layout.channel(idx2)));
                  entry = idx3;
                  break;
                  }
                }
              if (entry < 0) {
                stations.add(_layout.station(idx2));
                viewCount.add(new Integer(_layout.channel(idx2)));
                }
              }
            }
          int count = 0;
          for (int idx2 = 0; idx2 < stations.size(); idx2++)
            count += ((Integer)viewCount.get(idx2)).intValue();
          int plugIdx = SMARTSCfgSupport.findModule(_mdescr,"PlugIn");
          int stVar = 0, stStatic = 0;
          if (plugIdx >= 0) {
            SMARTSExtendedCfg ext = _mdescr.extendedList(2,plugIdx);
            for (int idx2 = 0; idx2 < ext.count(); idx2++) {
              if (ext.parm(idx2).indexOf('$') < 0) stStatic++;
              else stVar++;
              }
            }
          Parameters params = _layout.pluginParms(idx);
          // The array holds the title, the static parameters, and one title plus the variable
          // parameters for each station channel. For example, stations with 2 and 1 channels give
          // count 3, and with 2 static and 1 variable parameter the array has 1+3+2+3=9 slots.
          Parameters pedParams[] = new Parameters[1+count+stStatic+count*stVar];
          pedParams[0] = new Parameters();
          pedParams[0].setValue("Type","TitleParamWidget");
          pedParams[0].setValue("Prompt","'"+_layout.pluginName(idx)+"' "+"Plug-in Layout");
          int pedIdx = 1;
          if (plugIdx >= 0) {
            Parameters ext = new Parameters();
            SMARTSExtendedCfg extCfg = _mdescr.extendedList(2,plugIdx);
            for (int idx2 = 0; idx2 < extCfg.count(); idx2++) {
              if (extCfg.parm(idx2).indexOf('$') < 0)
                pedParams[pedIdx++] = _layout.getPedEntry(_mdescr,2,"","plugin_",plugIdx,idx2,-1,false);
              }
            for (int idx2 = 0; idx2 < stations.size(); idx2++) {
              int max = ((Integer)viewCount.get(idx2)).intValue();
              for (int idx3 = 0; idx3 < max; idx3++) {
                String tmp = (String)stations.get(idx2)+", Ch "+(idx3+1);
                pedParams[pedIdx] = new Parameters();
                pedParams[pedIdx].setValue("Type","TitleParamWidget");
                pedParams[pedIdx++].setValue("Prompt",tmp);
                for (int idx4 = 0; idx4 < extCfg.count(); idx4++) {
                  // Each variable parameter is bound to the first module at that station and
                  // channel. Where no such module exists, the entry is left out.
                  if (extCfg.parm(idx4).indexOf('$') >= 0) {
                    int modIdx = -1;
                    for (int idx5 = 0; idx5 < getLayoutCount(); idx5++) {
                      if (_layout.channel(idx5) == idx3+1 && _layout.station(idx5).equalsIgnoreCase((String)stations.get(idx2))) {
                        modIdx = idx5;  break;
                        }
                      }
                    if (modIdx >= 0) {
                      pedParams[pedIdx++] = _layout.getPedEntry(_mdescr,2,"","plugin_",plugIdx,idx4,modIdx,false);
                      }
                    }
                  }
                }
              }
            // The editor only runs when a `PlugIn` descriptor exists; accepted values replace the
            // plug-in's parameters.
            if (Frame1.editParameters("ROCK Plug-in Layout Editor",params,pedParams)) {
              _layout.pluginSetParms(params,idx);
              changeStatus(true,true);
              }
            }
          }
        }
      }
    }
  }
public String layoutReview() {
  String tmp = ""+"---";
  String rc = tmp+"\n";
  if (_layout != null && _mdescr != null)
   _layout.nameSort(_mdescr);
  // Entries are listed when the layout is invalid or advance bit 1 is set. The output is framed by
  // `---` lines, with one block per module.
  if (!validateLayout() || (SMARTSCfgSupport.getAdvanceLevel()&1) != 0) {
    for (int idx = 0; idx < getLayoutCount(); idx++) {
      rc += "Type="+getLayoutType(idx)+"\n";
      rc += "Name="+getLayoutName(idx)+"\n";
      String subsTo = "";
      for (int idx2 = 0; idx2 < _layout.subCount(idx); idx2++) {
        if (idx2 > 0) subsTo += " ";
        subsTo += _layout.subSelect(idx,idx2);
        }
      rc += "SubscribesTo="+subsTo+"\n";
      rc += "---"+"\n";
      }
    }
  if (!validateLayout())
    rc += SMARTSCfgSupport.getError()+"\n"+"Layout NOT validated."+"\n";
  else {
    // The two front-end flags are recomputed only for a valid layout, from the types currently in
    // it.
    _isEtna2 = false;  _isPebble = false;
    for (int idx = 0; idx < getLayoutCount(); idx++) {
      if (getLayoutType(idx).equalsIgnoreCase("Etna2FrontEnd"))
        _isEtna2 = true;
      if (getLayoutType(idx).equalsIgnoreCase("PebbleFrontEnd"))
        _isPebble = true;
      }
    rc += "\n";
    rc += "Layout is validated."+"\n";
    }
  return rc+"---"+"\n";
  }
public boolean isEtna2() {
  return _isEtna2;
  }
public boolean isPebble() {
  return _isPebble;
  }
    public void displaySMARTSName() {
      String name = "KMI ROCKTalk";  
      // The current selection's name is added only when its index is within the selectable range,
      // and a marker is appended while changes are unsaved.
      if (_currentSMARTSIndex >= 0 && _currentSMARTSIndex < _smartsSelectCount)
        name = name + " - " + getSMARTSName(_currentSMARTSIndex);
      if (somethingChangedStatus())
        name += " (Unsaved Changes)";
      Frame1.displayTitle(name);
    }
    public String hardwareParamGet(String name) {
      String tmp = GUI.getString(name,"IMPORTANT! - Value Required");
      // Cancelling or entering nothing warns the user and returns an empty string.
      if (tmp == null || tmp.length() == 0) {
        GUI.warning("This value must be set manually in HARDWARE parameters!");
        tmp = "";
        }
      return tmp;
    }
    }
