/*
 * Measures how ambiguous a dependency oracle is by building, for each training sentence, the full
 * lattice of configurations reachable through transitions the oracle permits. derive explores that
 * lattice breadth-first. It merges states with equal signatures and links them through incoming
 * and outgoing maps. flagDeadEnds then walks those links backwards to mark each state as leading
 * either to the correct terminal state or to a dead end, and printDotFile can write the result as
 * a Graphviz graph. All counters and histograms are static, accumulate across sentences in main,
 * and are printed once the loop ends.
 */
package ims.oracle;

import ims.data.ISentence;
import ims.data.Instance;
import ims.io.NonProjDiscardingReader;
import ims.io.ReaderWriterFactory;
import ims.io.SentenceReader;
import ims.oracle.Configuration.TR;
import ims.trans.Options;
import ims.trans.Train;
import ims.util.IOUtils;
import ims.util.MutableInt;
import ims.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PlotOracleLattice {
  public static boolean VERBOSE_ERRORS = true;
  /**
   * Histogram indexed by the length of the gold head array and by the widest breadth-first layer
   * of a sentence's lattice; widths of 1000 or more go into the last column.
   */
  static int[][] MAX_PARALLEL_STATES_HISTO = new int[1000][1000];
  static Map<Integer,MutableInt> PATHS_HISTO = new TreeMap<Integer,MutableInt>();
  /**
   * Sentences whose widest lattice layer reaches this many states are counted in countAboveTH.
   */
  static final int MAX_PARALLEL_TH = 20;
  static int globalMaxParallel = 0;
  static int countAboveTH = 0;
  
  /**
   * When set, main stops after the first sentence that leaves a non-terminal state without actions
   * or never reaches a terminal state, because those counters are cumulative and stay above zero
   * from then on.
   */
  public static final boolean BREAK_ON_FAIL = true;
  static int sentId = 0;
  static long totalTransitions =0; 
  static long totalStates = 0;
  /**
   * Sum over sentences of the breadth-first step at which the terminal state was first created,
   * which is the length of its shortest transition path.
   */
  static int sumX = 0;
  /**
   * Counts of each permitted-action set as shown in dot node labels; it is filled only while dot
   * files are written.
   */
  static Map<String,MutableInt> seenOptions = new TreeMap<String,MutableInt>();
  
  /**
   * Counts forks where a safe state also has transitions that do not lead to safe states, keyed by
   * all options and the bad ones; it is filled only during dot output.
   */
  static Map<String,MutableInt> deadAmbiguityCreators = new TreeMap<String,MutableInt>();
  
  public static long finalNonTerminal = 0;
  public static int sentWOFinalTerminal = 0;
  public static int finalTerminal = 0;
  
  public static int sentAllGood = 0;
  public static int sentDeadEndButTerminal = 0;
  
  /**
   * Counts states flagged as dead ends, including non-terminal states with no permitted action;
   * main subtracts it from totalStates to get the OK count.
   */
  public static int deadEndExtendedStateCount = 0;
  
  public static void main(String[] args) throws IOException {
    long start = System.currentTimeMillis();
    Options options = new Options(args);
    String dotPrefix = options.dotPrefix;
    
    
    SentenceReader<? extends ISentence> reader = ReaderWriterFactory.getReader(options.train, Options.format.sentenceClass);
    if (options.discardNonProj)
      reader = NonProjDiscardingReader.createReader(reader);
    
    IOracle oracle = OracleFactory.getVanillaOracle(options.oracle, options.transitionSystem);
    // The sanity check returns an oracle that replaces the original, so the returned one must be
    // used from here on.
    oracle = Train.sanityCheckProjectivity(options, reader, oracle);
    
    // Dot files are named prefix.sentId.dot, so the prefix's parent folder must exist before the
    // loop starts.
    if (dotPrefix != null)
      if (!IOUtils.createParentFolderIfNecessary(dotPrefix)) {
        System.err.println("Failed to find or create dot folder: "+dotPrefix);
        System.err.println("ABORTING");
        System.exit(1);
      }
    for (ISentence s : reader) {
      int[] head = s.getGoldHeads();
      oracle.initSentence(head);
      LatticeReturn lr = derive(head, oracle);
      // finalCorrect stays null when no terminal state was reached, so such sentences add nothing
      // to sumX.
      if (lr.finalCorrect != null)
        sumX += lr.finalCorrect.x;
      flagDeadEnds(lr); // recursively flag all states as okay or dead end.
      // Runs after flagDeadEnds because node colours and bad-fork tallies read the flags it sets.
      if (dotPrefix != null)
        printDotFile(dotPrefix, lr, sentId, oracle, head);
      sentId++;
      if (BREAK_ON_FAIL) {
        if (finalNonTerminal > 0)
          break;
        if (sentWOFinalTerminal > 0)
          break;
      }
      // The limit is checked after a sentence is handled, so a count of zero or less still
      // processes the first sentence.
      if (sentId >= options.count)
        break;
    }
    System.out.println("Global max parallel states: "+globalMaxParallel);
    System.out.println("Above TH "+MAX_PARALLEL_TH+": "+countAboveTH);
    System.out.println("Total transitions: "+Util.insertCommas(totalTransitions,false));
    System.out.println("Total states: "+Util.insertCommas(totalStates,false));
    System.out.println("Total states leading to dead end: "+Util.insertCommas(deadEndExtendedStateCount,false));
    System.out.println("Total OK states: "+Util.insertCommas(totalStates-deadEndExtendedStateCount,false));
    System.out.println("Final states non-terminal: "+Util.insertCommas(finalNonTerminal,false));
    System.out.println("Sentences with terminal final states:        "+Util.insertCommas(finalTerminal,false));
    System.out.println("Sentences with terminal, but also dead ends: "+Util.insertCommas(sentDeadEndButTerminal,false));
    System.out.println("Sentences without terminal final states:     "+Util.insertCommas(sentWOFinalTerminal,false));
    System.out.println("Sentences all good:                          "+Util.insertCommas(sentAllGood,false));
    System.out.println("Sum shortest path transitions:               "+Util.insertCommas(sumX,false));
    System.out.println("Total sentences:                             "+sentId);
    System.out.println();
    System.out.println("Seen options:");
    for (Entry<String,MutableInt> e : seenOptions.entrySet()) {
      System.out.printf("%-20s  %d\n", e.getKey(), e.getValue().getValue());
    }
    System.out.println();
    System.out.println("Dead end ambiguities:");
    for (Entry<String,MutableInt> e : deadAmbiguityCreators.entrySet()) {
      System.out.printf("%-20s  %d\n", e.getKey(), e.getValue().getValue());
    }
    long time = System.currentTimeMillis()-start;
    System.out.println();
    System.out.println("Total time: "+Util.insertCommas(time,true));

  }

  /**
   * Sets deadEndState to 1 for states with a path to the correct terminal state, and to 2 for
   * still-unflagged states with a path to any other final state; both passes walk incoming links
   * one layer at a time.
   */
  private static void flagDeadEnds(LatticeReturn lr) {
    if (lr.finalCorrect == null) {
      // None of the final states is actually terminal. Mark all as such.
      flagAllDeadEnd(lr);
      return;
    }
    // Flag the correct final terminal state and the states reaching it as safe states.
    lr.finalCorrect.deadEndState = 1;
    List<Configuration> agenda = new ArrayList<Configuration>();
    agenda.add(lr.finalCorrect);
    while (!agenda.isEmpty()) {
      List<Configuration> newAgenda = new ArrayList<Configuration>();
      for (Configuration to : agenda) {
        for (Entry<Configuration,TR> e : to.incoming.entrySet()) {
          Configuration from = e.getKey();
          // Each state is queued at most once, so the walk ends even though many paths merge into
          // one state.
          if (from.deadEndState == 1)
            continue;
          newAgenda.add(from);
          from.deadEndState = 1;
        }
      }
      agenda = newAgenda;
    }
    
    // Any state not reaching the correct final terminal state is part of an invalid (ambiguous) parse.
    for (Configuration finalConfig : lr.finalConfigs) {
      if (finalConfig == lr.finalCorrect)  // Check pointer equality of (supposedly unique) final states
        continue;
      // Flag states reaching this wrong terminal state as dead states.
      // (We start at the wrong terminal state and expand all incoming transitions)
      // States already flagged as safe above keep their flag.
      agenda = new ArrayList<Configuration>();
      agenda.add(finalConfig);
      while (!agenda.isEmpty()) {
        List<Configuration> newAgenda = new ArrayList<Configuration>();
        for (Configuration to : agenda) {
          for (Entry<Configuration,TR> e : to.incoming.entrySet()) {
            Configuration from = e.getKey();
            // Skipping every flagged state also means each dead state is counted only once,
            // however many wrong final states it reaches.
            if (from.deadEndState != 0)
              continue;
            newAgenda.add(from);
            from.deadEndState = 2;
            deadEndExtendedStateCount++;
          }
        }
        agenda = newAgenda;
      }
    }
  }

  /**
   * Used when no terminal state was reached: every state reachable from init gets flag 2, and each
   * is counted once.
   */
  private static void flagAllDeadEnd(LatticeReturn lr) {
    // Navigate from the root and non-recursively flag every reachable state as dead end.
    List<Configuration> agenda = new ArrayList<Configuration>();
    agenda.add(lr.init);
    while (!agenda.isEmpty()) {
      List<Configuration> newAgenda = new ArrayList<Configuration>();
      for (Configuration c : agenda) {
        for (Entry<TR,Configuration> e : c.outgoing.entrySet()) {
          Configuration to = e.getValue();
          if (to.deadEndState == 2)
            continue;
          to.deadEndState = 2;
          deadEndExtendedStateCount++;
          newAgenda.add(to);
        }
      }
      agenda = newAgenda;
    }
    // Counts init only if it was not already flagged, for example when derive recorded it as a
    // dead-end final state.
    if (lr.init.deadEndState != 2)
      deadEndExtendedStateCount++;
    lr.init.deadEndState = 2; // Initial config is not reached via outgoing transitions, so it is set separately.
  }

  /**
   * Writes the lattice as a left-to-right Graphviz digraph, visiting states breadth-first from
   * init; each node is defined once, keyed by its x_y identifier, and every outgoing transition
   * becomes a labelled, coloured edge.
   */
  private static void printDotFile(String dotPrefix, LatticeReturn lr, int sentId, IOracle oracle, int[] head) throws IOException {
    File output = new File(dotPrefix+"."+sentId+".dot");
    BufferedWriter bw = IOUtils.getBufferedWriter(output);
    bw.write("digraph G {\n");
    bw.write("rankdir=LR;\n");
    List<Configuration> agenda = Collections.singletonList(lr.init);
    Set<String> doneNodes = new HashSet<String>();
    while (!agenda.isEmpty()) {
      List<Configuration> newAgenda = new ArrayList<Configuration>();
      for (Configuration from : agenda) {
        String c1 = getNodeIdentifier(from);
        if (!doneNodes.contains(c1)) {
          doneNodes.add(c1);
          bw.write(getNodeDef(from, oracle, head));
        }
        // A bad fork is a safe state (flag 1) with at least one transition into a dead state (flag
        // 2).
        boolean anyBadFork = false;
        for (Entry<TR,Configuration> e : from.outgoing.entrySet()) {
          Configuration to = e.getValue();
          if (from.deadEndState == 1 && to.deadEndState==2)
            anyBadFork = true;
          // A target is queued only when first seen and is marked done just below, so each state
          // is expanded once even if several transitions lead to it.
          if (!doneNodes.contains(getNodeIdentifier(to))) {
            newAgenda.add(to);
          }
          String c2 = getNodeIdentifier(to);
          if (!doneNodes.contains(c2)) {
            doneNodes.add(c2);
            bw.write(getNodeDef(to, oracle, head));
          }
          // Edges are written for every transition, including those into nodes already defined, so
          // merged paths stay visible.
          bw.write(c1+" -> "+c2+" [label="+e.getKey().toString()+" color=\""+e.getKey().htmlColor+"\" penwidth=3];\n");
        }
        if (anyBadFork) {
          recordBadForks(from);
        }
      }
      agenda = newAgenda;
    }
    bw.write("}\n");
    bw.close();
  }

  /**
   * The key lists all transitions of the fork and then those whose target is not flagged 1, each
   * set in TR's natural order; for transitions t1 and t2 where only t2 is not safe, the key is
   * {t1,t2}--BAD:t2.
   */
  private static void recordBadForks(Configuration from) {
    Set<TR> options = new TreeSet<TR>();
    Set<TR> good = new TreeSet<TR>();
    Set<TR> bad = new TreeSet<TR>();
    for (Entry<TR,Configuration> e2 : from.outgoing.entrySet()) {
      TR tr = e2.getKey();
      boolean isGood = e2.getValue().deadEndState == 1;
      options.add(tr);
      if (isGood)
        good.add(tr);
      else
        bad.add(tr);
    }
    StringBuilder sb = new StringBuilder("{").append(Util.joinStrings(options, ",")).append("}");
    sb.append("--BAD:").append(Util.joinStrings(bad, ","));
    MutableInt.incrementMapValue(deadAmbiguityCreators, sb.toString());
  }

  /**
   * Unique per state because derive gives each new state its step x and a running index y within
   * that step; the start state is c0_1.
   */
  private static String getNodeIdentifier(Configuration conf) {
    return "c"+conf.x+"_"+conf.y;
  }

  private static String getNodeDef(Configuration conf, IOracle oracle, int[] head) {
    String id = getNodeIdentifier(conf);
    StringBuilder sb = new StringBuilder(id).append(" [label=\"").append(id).append("\\n");
    sb.append(conf.bufferToString()).append("\\n");
    sb.append(conf.stackToString()).append("\\n");
    sb.append(Arrays.toString(conf.getPredHeads())).append("\\n");
    // The label and the seenOptions histogram show the permitted actions; terminal nodes show
    // "{}".
    String os = "{}";
    if (!conf.isTerminal())
      os = getPermissibleActions(conf, head, oracle);
    sb.append(os);
    sb.append("\" ");
    if (conf.isTerminal())
      sb.append("shape=doubleoctagon ");
    MutableInt.incrementMapValue(seenOptions, os);
    // Dead states are outlined in red.
    if (conf.deadEndState == 2) {
      sb.append("color=\"#ff0000\" ");
    }
    sb.append("];\n");
    return sb.toString();
  }

  /**
   * Result of derive: the start configuration, the final configurations (the terminal one plus
   * non-terminal states with no permitted action), and the terminal configuration if one was
   * reached.
   */
  public static class LatticeReturn {
    public Configuration init;
    public Set<Configuration> finalConfigs;
    public Configuration finalCorrect;

    public LatticeReturn(Configuration init) {
      this.init = init;
      finalConfigs = new TreeSet<Configuration>();
    }
  }
  
  /**
   * Builds the lattice of all configurations the oracle permits for the given gold heads.
   */
  public static LatticeReturn derive(int[] heads, IOracle oracle) {
    // The lattice is explored one layer at a time: the agenda holds the states created in the
    // previous step, and a state's x is the step in which it was first created, so x equals its
    // shortest path length from the start.
    Configuration start = new Configuration(heads);
    LatticeReturn lr = new LatticeReturn(start);
    start.x = 0;
    start.y = 1;
    List<Configuration> agenda = new ArrayList<Configuration>();
    agenda.add(start);
    // Maps state signatures to the single Configuration kept for them across all layers, so a
    // state reached again in a later step is merged rather than duplicated.
    Map<String,Configuration> sig2state = new TreeMap<String,Configuration>();
    // Ordered set of states created in the current step; it becomes the next agenda once terminal
    // states are taken out.
    Set<Configuration> newItems = new TreeSet<Configuration>();
    // One list per step of the states expanded in it, used only for the layer-width statistics
    // below.
    List<List<Configuration>> allStates = new ArrayList<List<Configuration>>();
    int x = 1;
    int y = 1;
    boolean anyFinalTerminal = false;
    boolean hasDeadEnd = false;
    while (!agenda.isEmpty()) {
      List<Configuration> processed = new ArrayList<Configuration>();
      for (Configuration c : agenda) {
        totalStates++;
        processed.add(c);
        List<TR> ops = oracle.getActions(c, makePhonyInst(heads));
        // A non-terminal state with no permitted action is a dead end; it is flagged, counted and
        // listed as a final config here so that flagDeadEnds can spread the flag backwards.
        if (ops.isEmpty()) {
          // Terminal states never enter the agenda, so reaching one here breaks that rule.
          if (c.isTerminal()) {
            throw new Error("this shouldn't happen -- should be filtered out below where we reseed the agenda."); 
          } else {
            if (VERBOSE_ERRORS)
              System.err.println("Terminating at non-terminal state in sentence "+sentId);
            finalNonTerminal++;
            hasDeadEnd = true;
            c.deadEndState = 2;
            deadEndExtendedStateCount++;
            lr.finalConfigs.add(c);
          }
        }
        for (TR tr : ops) {
          Configuration n = c.copy();
          n.applyTR(tr);
          String stateSig = n.getStateSignature();
          Configuration o = sig2state.get(stateSig);
          // A signature match must mean an equal state; a differing hash is only reported, while a
          // failed equals check aborts.
          if (o != null)
            if (o.hashCode() != n.hashCode())
              System.out.println("unequal hashcodes!");
          if (o != null)
            if (!o.equals(n)) {
              System.out.println("o and n different! S");
              throw new Error("!");
            }
          if (o == null) {
            sig2state.put(stateSig, n);
            newItems.add(n);
            // New states get the current step number and a running index that starts at 1 within
            // that step.
            n.x = x;
            n.y = y++;
          } else {
            // Just add another way of getting to this new state.
            n = o; 
          }
          totalTransitions++;
          // incoming is keyed by predecessor, so two transitions from c to the same state keep
          // only the last one there, while outgoing keeps both.
          n.incoming.put(c,tr);
          c.outgoing.put(tr,n);
        }
      }
      allStates.add(processed);
      agenda.clear();
      // Terminal states are not expanded; only one distinct terminal state may appear per
      // sentence, and a second one aborts.
      for (Configuration c : newItems) {
        if (!c.isTerminal())
          agenda.add(c);
        else {
          if (lr.finalCorrect != null) {
            System.out.println("Contains? "+lr.finalConfigs.contains(c));
            throw new Error("This shouldn't happen...");
          }
          lr.finalConfigs.add(c);
          anyFinalTerminal = true;
          lr.finalCorrect = c;
        }
      }
      newItems.clear();
      // The step number advances and the per-step index restarts at 1.
      x++;
      y = 1;
    }
    if (!anyFinalTerminal) {
      sentWOFinalTerminal++;
      if (VERBOSE_ERRORS)
        System.err.println("Reached no final terminal state for sent "+sentId);
    } else {
      finalTerminal++;
      // Terminal states are never expanded in the loop, so the terminal state is added to
      // totalStates here.
      totalStates++;
    }
    if (!hasDeadEnd && anyFinalTerminal) {
      sentAllGood++;
    }
    if (hasDeadEnd && anyFinalTerminal) {
      sentDeadEndButTerminal++;
    }
    int singleStates = 0;
    int maxParallel = 0;
    for (int i = 0; i < allStates.size(); i++) {
      List<Configuration> l = allStates.get(i);
      if (l.size() == 1)
        singleStates++;
      maxParallel = Math.max(maxParallel, l.size());
    }
    // Widths beyond the last histogram column are clipped to it, so a widest layer of 1500 states
    // is counted as 999; the clipped value also feeds globalMaxParallel and the threshold count.
    if (maxParallel >= MAX_PARALLEL_STATES_HISTO[0].length)
      maxParallel = MAX_PARALLEL_STATES_HISTO[0].length-1;
    MAX_PARALLEL_STATES_HISTO[heads.length][maxParallel]++;
    globalMaxParallel = Math.max(globalMaxParallel, maxParallel);
    if (maxParallel >= MAX_PARALLEL_TH)
      countAboveTH++;
    
    return lr;
  }
  
  /**
   * The oracle receives the gold heads wrapped in an Instance on each call.
   */
  private static Instance makePhonyInst(int[] heads) {
    return new Instance(heads);
  }

  /**
   * Formats the oracle's permitted actions for conf in the order returned, such as {a,b}; an empty
   * list gives {}.
   */
  public static String getPermissibleActions(IConfiguration conf, int[] heads, IOracle oracle) {
    List<TR> ops = oracle.getActions(conf, makePhonyInst(heads));
    if (ops.size() == 0)
      return "{}";
    StringBuilder sb = new StringBuilder("{").append(ops.get(0).toString());
    for (int i = 1; i < ops.size(); i++) {
      sb.append(",").append(ops.get(i).toString());
    }
    return sb.append("}").toString();
  }

}
