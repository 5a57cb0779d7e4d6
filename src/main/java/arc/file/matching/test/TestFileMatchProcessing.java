/*
 * Manual run that compiles a profile from a fixed path, applies it to a fixed folder through
 * FileSystemCompiler, and prints the results with a DisplayConsumer on standard output.
 */
package arc.file.matching.test;

import arc.file.matching.FileSystemCompiler;
import arc.file.matching.Profile;
import arc.file.matching.consumer.DisplayConsumer;

import java.io.File;

public class TestFileMatchProcessing
{

    public static void main(String[] args)
    {
        try
        {
            String folder = "/Users/user/Documents/Dev/Vendor/Documents/FCP Tech Note/folder";
            String profile = "/Users/user/Documents/Dev/Vendor/Documents/FCP Tech Note/basic.fcp";
            
            File pfile = new File(profile);
            // Both paths are checked up front so that a missing profile or folder is reported by
            // name; any Throwable is printed by the catch below.
            if (!pfile.exists())
            {
                throw new Exception("Profile not found: " + pfile);
            }

            File root = new File(folder);
            if (!root.exists())
            {
                throw new Exception("File or directory not found: " + root);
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
