/*
 * Runs a trained parser over test sentences and writes the predicted trees, optionally scoring
 * them against gold data. main loads the model from the "_model" zip entry and picks either a
 * sampling decoder or a beam decoder. It then hands the reader and writer to test, which parses
 * each sentence, turns the best state into heads and labels and writes the sentence. After the
 * writer is closed, the output file is read back and compared with the gold file for UAS and LAS.
 * The same test routine also serves training through the Tester callbacks.
 */
package ims.trans;

import ims.data.CoNLL09Sentence;
import ims.data.ISentence;
import ims.data.NBestCoNLL09Sentence;
import ims.data.Parse;
import ims.io.ReaderWriterFactory;
import ims.io.SentenceReader;
import ims.io.SentenceWriter;
import ims.trans.util.Eval;
import ims.util.Accuracy;
import ims.util.DBO;
import ims.util.Pair;
import ims.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Test implements AbstractTrainer.Tester
{
    public static void main(String [] args) throws IOException, ClassNotFoundException
    {
        Options options = new Options(args);

        DBO.println("Loading model");

        Model m = ZipUtil.loadObjectFromEntry("_model", options.model, Model.class);

        DBO.println("Done.");

        AbstractDecoder d;
        if(options.sampleDecode)
        {
            d = new SamplingDecoder(m);
        }
        else
        {
            d = new Decoder(m);
            // Only a positive value replaces the model's beam width, and only the beam decoder has
            // one to override.
            if (options.overRideBeam > 0)
                ((Decoder)d).overrideBeam(options.overRideBeam);
        }

        SentenceReader<?> reader = ReaderWriterFactory.getReader(options.test, Options.format.sentenceClass, m.reversed);
        SentenceWriter writer = ReaderWriterFactory.getWriter(options.out, m.reversed);

        DBO.println("Parsing");

        test(d, reader, writer, options.outputNBest);

        // Closing here completes the output file, which the evaluation below reads back from
        // options.out.
        writer.close();
        DBO.println("Done");
        if(options.gold != null)
        {
            Pair<Accuracy, Accuracy> pair;
            // N-best output is read back as NBestCoNLL09Sentence objects, so it is scored through
            // two explicit readers instead of the file-and-format call.
            if(options.outputNBest)
            {
                SentenceReader<CoNLL09Sentence> goldReader = ReaderWriterFactory.getReader(options.gold, CoNLL09Sentence.class);
                SentenceReader<NBestCoNLL09Sentence> predReader = ReaderWriterFactory.getReader(options.out, NBestCoNLL09Sentence.class);
                pair = Eval.getUASandLAS(goldReader, predReader);
            }
            else
            {
                pair = Eval.getUASandLAS(options.out, options.gold, Options.format);
            }
            System.out.println("UAS: "+pair.getLeft().toString()+"   LAS: "+pair.getRight().toString());
        }
        options.done();
    }

    public static void test(AbstractDecoder d, SentenceReader<?> reader, SentenceWriter writer) throws IOException
    {
        test(d, reader, writer, false);
    }

    public static void test(AbstractDecoder d, SentenceReader<?> reader, SentenceWriter writer, boolean outputNBest) throws IOException
    {
        int sentCount = 0;
        int erase = 0;

        DBO.printNoPrefix("Sent: ");
        final long start = System.currentTimeMillis();
        for(ISentence s : reader)
        {
            final State bestState;
            ISentence outS;
            if(outputNBest)
            {
                final Pair<State, List<Parse>> parsed = d.parseNBest(s);
                bestState = parsed.getLeft();
                // In n-best mode a new n-best sentence is written, but the heads and labels set on
                // it still come from the single best state.
                outS = s.createNBestSentence(parsed.getRight());
            }
            else
            {
                bestState = d.parse(s);
                outS = s;
            }
            // Converts the final state into per-token head indices and label strings.
            Pair<int[], String[]> p = d.state2tree(bestState);
            final int[] heads = p.getLeft();
            final String[] lbl = p.getRight();

            outS.setPredHeads(heads);
            outS.setPredLabels(lbl);

            writer.write(outS);

            sentCount++;

            // The progress line is refreshed every 111 sentences, or after every sentence in debug
            // mode. erase carries the value returned by the previous print into the next one.
            if(sentCount % 111 == 0 || Options.DEBUG)
            {
                erase = DBO.eraseAndPrint(erase, getInfoString(sentCount, System.currentTimeMillis() - start));
            }
        }
        // The call after the loop shows the exact final count, which the every-111 refresh usually
        // misses.
        erase = DBO.eraseAndPrint(erase, getInfoString(sentCount, System.currentTimeMillis() - start));
        DBO.println();
    }

    private static String getInfoString(int sentCount, long elapsed)
    {
        // Elapsed milliseconds divided by sentences with integer division, for example 2500 ms
        // over 111 sentences gives 22. Zero sentences yields 0 instead of dividing by zero.
        long tpi = sentCount == 0 ? 0 : elapsed / sentCount;
        return String.format("%-5d   (%d/s)", sentCount, tpi);
    }


    @Override
    public void applyDecoder(AbstractDecoder decoder, SentenceReader<?> reader, File output, boolean reversed) throws IOException
    {
        SentenceWriter writer = ReaderWriterFactory.getWriter(output, reversed);
        // The writer is closed only after every sentence is written, so the file is complete
        // before evalTest reads it.
        test(decoder, reader, writer);
        writer.close();
    }

    @Override
    public void evalTest(File goldFile, File predFile)
    {
        // The prediction file is passed first and the gold file second.
        Pair<Accuracy, Accuracy> pair = Eval.getUASandLAS(predFile, goldFile, Options.format);
        System.out.println("UAS: "+pair.getLeft().toString()+"   LAS: "+pair.getRight().toString());
    }

}
