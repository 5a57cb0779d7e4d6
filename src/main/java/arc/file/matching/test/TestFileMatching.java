/*
 * Command-line counterpart of the fixed-path test: it takes a profile path and a file or
 * directory, compiles the profile, and prints the matches through a DisplayConsumer.
 */
package arc.file.matching.test;

import arc.file.matching.FileSystemCompiler;
import arc.file.matching.Profile;
import arc.file.matching.consumer.DisplayConsumer;

import java.io.File;

public class TestFileMatching
{
    public static void main(String[] args)
    {
        try
        {
            // Arguments beyond the second are ignored; a missing argument or a missing path
            // becomes an Exception whose stack trace the catch prints.
            if (args.length < 2)
            {
                throw new Exception("Usage: TestFileMatching <profile> <file|directory>");
            }
            
            File pfile = new File(args[0]);
            if (!pfile.exists())
            {
                throw new Exception("Profile not found: " + pfile);
            }

            File root = new File(args[1]);
            if (!root.exists())
            {
                throw new Exception("File or directory not found: " + args[1]);
            }

            Profile p = Profile.compile(pfile);
            FileSystemCompiler cc = new FileSystemCompiler(root, p, 1);
            cc.process(new DisplayConsumer(System.out));
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
